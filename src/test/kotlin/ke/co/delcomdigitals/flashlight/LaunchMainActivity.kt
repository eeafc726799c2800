/*
 * Puts a phone state in place and then photographs MainActivity. A sticky battery broadcast,
 * camera "0" and the camera permission are all set up before the activity is built, so setup()
 * already finds them. The decor view that setup() lays out is then drawn onto a bitmap and saved
 * as a PNG.
 */
package ke.co.delcomdigitals.flashlight

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.camera2.CameraManager
import android.os.BatteryManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.io.File

/**
 * Starts the app as a phone would: plays the phone's part, launches MainActivity and writes what the
 * screen shows to target/main-activity.png. The battery level comes from -Dbattery.level (default 100).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchMainActivity {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        // The broadcast is sticky, so a receiver registered later still gets it. With a scale of
        // 100 the level reads as a percent. A non-numeric battery.level property makes toInt()
        // throw NumberFormatException.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, System.getProperty("battery.level", "100").toInt())
                .putExtra(BatteryManager.EXTRA_SCALE, 100))
        shadowOf(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager)
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)

        // setup() runs create, start and resume and makes the window visible, so the decor view
        // has its laid-out size.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        // If layout gave a zero width or height, createBitmap throws IllegalArgumentException.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val png = File("target/main-activity.png")
        // PNG is lossless, so the quality of 100 has no effect. The path is relative to the
        // working directory, and a missing target folder makes outputStream() throw.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The absolute path is printed so the image can be found.
        println(png.absolutePath)
    }
}
