/*
 * Drives MainActivity through Robolectric on a simulated phone and checks how it reacts. Before
 * each test, camera "0" exists. launch() then sends a sticky battery level, can grant the camera
 * permission, and brings the activity up to resumed. Each test then clicks views, moves the strobe
 * bar, feeds sensor events or sends battery broadcasts. It checks the torch mode of camera "0",
 * view state, toasts, dialogs, started intents and the analytics lines written to Logcat. Time
 * moves only when the main looper is idled, so strobe timing is checked in exact millisecond
 * steps.
 */
package ke.co.delcomdigitals.flashlight

import android.Manifest.permission.CAMERA
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Matrix
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraManager
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.view.animation.Transformation
import android.widget.FrameLayout
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The app and both shadows are fetched when the test instance is built, and helpers and tests
     * share them.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val cameras = shadowOf(app.getSystemService(CameraManager::class.java))
    private val sensors = shadowOf(app.getSystemService(SensorManager::class.java))

    @Before
    fun phone() {
        // Registers camera "0" before every test, so torch() always has a device to query.
        cameras.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
    }

    /** Launches MainActivity on a phone with this battery level, permission and compass sensors. */
    private fun launch(battery: Int = 100, permitted: Boolean = true): ActivityController<MainActivity> {
        // The level is sent against a scale of 100, so a battery of 15 is read as 15%.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, battery).putExtra(BatteryManager.EXTRA_SCALE, 100))
        // Without the grant, the activity has to request CAMERA itself, as
        // cameraPermissionIsAskedForExplainedAndGranted expects.
        if (permitted) shadowOf(app).grantPermissions(CAMERA)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Returns the sensors in the order accelerometer, magnetometer, which the destructuring in the
     * compass test relies on.
     */
    private fun addCompassSensors() = listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)
            .map { ShadowSensor.newInstance(it).also(sensors::addSensor) }

    /**
     * Runs main-looper tasks that fall due within ms. With the default 0, only tasks already due
     * are run.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun torch() = cameras.getTorchMode("0")
    /**
     * An analytics event is logged under this tag with its parameters rendered as key=value text,
     * so the item name is found as "item_name=" followed by the text.
     */
    private fun logged(item: String) = ShadowLog.getLogsForTag("FirebaseAnalytics").any { "item_name=$item" in it.msg }
    private val MainActivity.switch get() = findViewById<View>(R.id.on_off_button)
    private val MainActivity.bar get() = findViewById<SeekBar>(R.id.strobe_seekbar)

    @Test
    fun startShowsTheReadyTorchScreenWithTheBanner() {
        val activity = launch().get()
        // At 100% battery, both the switch and the strobe bar start enabled.
        assertTrue(activity.switch.isEnabled && activity.bar.isEnabled)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.torch_on_off_body).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.warning_img).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.perm_txt).visibility)
        // The banner is expected to be the container's first child, holding the unit id taken from
        // resources.
        val ad = activity.findViewById<FrameLayout>(R.id.adView_container).getChildAt(0) as AdView
        assertEquals(activity.getString(R.string.banner_advert_unit_id), ad.adUnitId)
        assertTrue(logged("App Started."))
    }

    @Test
    fun switchTurnsTheTorchOnAndOff() {
        val switch = launch().get().switch
        switch.performClick()
        // 200 ms lets the posted work finish. The lit switch ends moved up (negative
        // translationY), and switching off brings it back to 0.
        idle(200)
        assertTrue(torch())
        assertTrue(switch.translationY < 0)
        assertTrue(logged("Torch On"))
        switch.performClick()
        idle(200)
        assertFalse(torch())
        assertEquals(0f, switch.translationY)
    }

    @Test
    fun strobeBlinksTheLitTorchUntilSwitchedOff() {
        val activity = launch().get()
        activity.switch.performClick()
        // Setting progress starts the strobe. It first turns the torch off, then flips it every
        // 250 ms at level 2.
        activity.bar.progress = 2
        idle()
        assertFalse(torch())
        idle(250)
        assertTrue(torch())
        idle(250)
        assertFalse(torch())
        assertTrue(logged("Strobe set at level 2"))
        activity.switch.performClick()
        // Once switched off, the torch stays dark through four strobe periods, so the loop has
        // stopped.
        repeat(4) { idle(250); assertFalse(torch()) }
    }

    @Test
    fun strobeLevelZeroGivesASteadyLight() {
        val activity = launch().get()
        activity.switch.performClick()
        activity.bar.progress = 3
        idle()
        // Level 0 ends the strobe with the torch left lit.
        activity.bar.progress = 0
        repeat(4) { idle(250); assertTrue(torch()) }
    }

    @Test
    fun strobeSpeedChangeStopsTheOldLoop() {
        val activity = launch().get()
        activity.switch.performClick()
        activity.bar.progress = 1
        idle()
        activity.bar.progress = 3
        idle()
        // Level 3 alone alternates every 166 ms; a level-1 loop left running would flip it at 500 ms.
        for (step in 1..6) {
            idle(166)
            // Right after the change the torch is off at time 0, so it is on after odd steps (166
            // ms, 498 ms) and off after even ones. The periods seen are 500, 250 and 166 ms for
            // levels 1 to 3, which fits 500 / level in whole milliseconds.
            assertEquals(step % 2 == 1, torch())
        }
    }

    @Test
    fun compassTurnsTheDialOnlyWithSensorsAndWhileResumed() {
        // With no compass sensors registered, launching only shows the compass_unavailable toast.
        launch()
        assertEquals(app.getString(R.string.compass_unavailable), ShadowToast.getTextOfLatestToast())

        val (accelerometer, magnetometer) = addCompassSensors()
        val controller = launch()
        // Gravity lies along z, so the phone is flat. The field points along +x and down, and both
        // readings are sent five times.
        repeat(5) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(floatArrayOf(0f, 0f, 9.8f)).build())
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(magnetometer).setValues(floatArrayOf(20f, 0f, -40f)).build())
        }
        // The top of this phone points west, a heading of 270°, so the dial ends turned by -270°.
        val turn = Transformation()
        controller.get().findViewById<View>(R.id.compass_internal).animation.apply {
            // The view size is set to 1 by 1. Sampling at 0 ms and then at 1000 ms is taken to
            // reach the animation's final angle.
            initialize(1, 1, 1, 1)
            getTransformation(0, turn)
            getTransformation(1000, turn)
        }
        val matrix = FloatArray(9).also { turn.matrix.getValues(it) }
        // MSKEW_Y of a rotation matrix is sin θ, and sin(-270°) = 1. A +90° turn gives the same
        // value, so only the angle modulo 360° is checked.
        assertEquals(1f, matrix[Matrix.MSKEW_Y], 0.01f)

        controller.pause()
        // Pausing must unregister the activity as a sensor listener.
        assertFalse(sensors.hasListener(controller.get()))
    }

    @Test
    fun lowBatteryLocksTheTorchAndChargingFreesIt() {
        addCompassSensors()
        val controller = launch()
        val activity = controller.get()
        activity.switch.performClick()
        // A low-battery broadcast turns the lit torch off, disables both controls and stops the
        // compass.
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_LOW))
        idle()
        assertFalse(torch())
        assertFalse(activity.switch.isEnabled || activity.bar.isEnabled)
        assertFalse(sensors.hasListener(activity))
        // Connecting power enables the controls again and registers the compass again while the
        // activity is resumed.
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        idle()
        assertTrue(activity.switch.isEnabled && activity.bar.isEnabled)
        assertTrue(sensors.hasListener(activity))
        // Charging while paused leaves the compass off until the activity resumes.
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_LOW))
        controller.pause()
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        idle()
        assertFalse(sensors.hasListener(activity))
        // Resuming is what registers the compass listener again.
        controller.resume()
        assertTrue(sensors.hasListener(activity))
    }

    @Test
    fun batteryThresholdIsInclusive() {
        // 15% locks the switch and 16% does not, so any level of 15 or below counts as low.
        assertFalse(launch(battery = 15).get().switch.isEnabled)
        assertTrue(launch(battery = 16).get().switch.isEnabled)
    }

    @Test
    fun cameraPermissionIsAskedForExplainedAndGranted() {
        val controller = launch(permitted = false)
        val activity = controller.get()
        val request = shadowOf(activity).lastRequestedPermission
        // The request uses the activity's own request code and asks for CAMERA alone.
        assertEquals(MainActivity.CAMERA_PERMISSION_REQUEST_CODE, request.requestCode)
        assertEquals(listOf(CAMERA), request.requestedPermissions.toList())

        // With a rationale due, a denial shows an explaining dialog and makes the warning image
        // and text visible.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(CAMERA, true)
        activity.onRequestPermissionsResult(request.requestCode, arrayOf(CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.warning_img).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.perm_txt).visibility)
        // The dialog's positive button asks again, so a new request object replaces the old one.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertNotSame(request, shadowOf(activity).lastRequestedPermission)

        shadowOf(app).grantPermissions(CAMERA)
        // Once the permission is granted, the activity is recreated: the controller holds a new
        // instance, and that instance's switch has a click listener.
        activity.onRequestPermissionsResult(request.requestCode, arrayOf(CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertNotSame(activity, controller.get())
        assertTrue(controller.get().switch.hasOnClickListeners())
    }

    @Test
    fun shareSendsTheStoreLink() {
        val activity = launch().get()
        // Sharing starts an ACTION_SEND chooser-less intent with the app name as subject. Only the
        // ending of the link, the package id, is checked.
        activity.findViewById<View>(R.id.share_btn).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("text/plain", intent.type)
        assertEquals(activity.getString(R.string.app_name), intent.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("?id=ke.co.delcomdigitals.flashlight"))
        assertTrue(logged("App Shared via link"))
    }

    @Test
    fun closingTurnsTheStrobingTorchOffAndLetsTheBatteryGo() {
        // An activity destroyed without ever getting the permission still leaves no receiver for
        // ACTION_BATTERY_LOW.
        launch(permitted = false).destroy()
        assertTrue(shadowOf(app).getReceiversForIntent(Intent(Intent.ACTION_BATTERY_LOW)).isEmpty())
        val controller = launch()
        controller.get().switch.performClick()
        controller.get().bar.progress = 1
        idle()
        // At level 1 the torch goes off at once and is lit again after 500 ms.
        idle(500)
        assertTrue(torch())
        // Destroying the activity turns the torch off, and it stays off for two more level-1
        // periods. The battery receiver is unregistered as well.
        controller.destroy()
        assertFalse(torch())
        repeat(2) { idle(500); assertFalse(torch()) }
        assertTrue(shadowOf(app).getReceiversForIntent(Intent(Intent.ACTION_BATTERY_LOW)).isEmpty())
    }
}
