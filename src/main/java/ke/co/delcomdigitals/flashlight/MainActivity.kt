/*
 * Runs a flashlight screen that lights the camera torch either steadily or as a strobe, turns a
 * compass dial from accelerometer and magnetometer readings, and shows a banner ad. onCreate sets
 * most fields at once and then posts the ad and battery-receiver setup to the main thread. The
 * camera permission decides whether the switch and the strobe seek bar get listeners at all. Torch
 * state is held in torchOn and strobeLevel, which the click listener, the seek bar listener and
 * the battery receiver all read and change. A running strobe is the one strobeRunnable re-posted
 * on mHandler, and a low battery disables the controls and the compass until a charger is
 * connected.
 */
package ke.co.delcomdigitals.flashlight

import android.Manifest
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.Intent.EXTRA_SUBJECT
import android.content.Intent.EXTRA_TEXT
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.camera2.CameraManager
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import android.widget.Toast.LENGTH_LONG

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics

import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.Dispatchers.Unconfined
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import java.util.Locale

class MainActivity : AppCompatActivity(),SensorEventListener {

    private lateinit var shareButton:ImageView
    private lateinit var adViewContainer:FrameLayout
    private lateinit var compassRing: ImageView
    private lateinit var compassInternal: ImageView
    private lateinit var strobeSeekBar: SeekBar
    private lateinit var onOffButton: ImageView
    private lateinit var torchOnOffBody: ImageView
    private lateinit var permText: TextView
    private lateinit var warningImg: ImageView


    private lateinit var adView: AdView
    /**
     * Distance the switch slides up when the torch lights, used as a translationY value; it is set
     * once in onCreate from the screen height and density.
     */
    private var buttonTravel = 0F
    /**
     * Screen height in dp, found as pixel height divided by density; for example, 1600 px at
     * density 2 gives 800.
     */
    private var screenHeightDp = ZERO

    private lateinit var objCamMgr: CameraManager
    /**
     * Created only on the permission-granted path of onCreate, and every strobe tick is posted on
     * it.
     */
    private lateinit var mHandler: Handler
    /**
     * Last seek bar progress: 0 means steady light, and 1 to 3 choose a strobe speed.
     */
    private var strobeLevel = ZERO
    /**
     * Whether the user wants light; during a strobe it stays true while the torch itself flashes
     * on and off.
     */
    private var torchOn = false
    /**
     * Phase of the running strobe, flipped on each tick; true means the tick has just lit the
     * torch.
     */
    private var strobeFlip = false
    private var batteryLow = false
    private lateinit var sensorManager: SensorManager
    /**
     * Both sensor fields are assigned only when both sensors exist, and every listener
     * registration checks the same condition, so onSensorChanged only runs once they are set.
     */
    private lateinit var accelerometer: Sensor
    private lateinit var magnetometer: Sensor

    /**
     * One bundle reused for every analytics event; ITEM_NAME is overwritten before each log call.
     */
    private lateinit var analyticsParams: Bundle

    /**
     * Angle in degrees the dial was last animated to, used as the start of the next rotation.
     */
    private var compassAngle = 0F
    /**
     * Smoothed readings start at zero, so the first values rise toward the real ones over several
     * events.
     */
    private var gravityValues = FloatArray(3)
    private var geomagneticValues = FloatArray(3)
    private var hasAccelerometerReading = false
    private var hasMagnetometerReading = false
    private lateinit var adSize: AdSize

    private lateinit var batteryStateReceiver: BroadcastReceiver
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics
    /**
     * Null until onCreate checks the permission, then true or false; other code compares it with
     * true, so null counts as not granted.
     */
    private var cameraPermissionGranted: Boolean? = null

    /**
     * Flips torchOn on each tap of the switch. Turning off stops the torch and any strobe. Turning
     * on cancels a leftover strobe and starts steady light or a strobe according to strobeLevel.
     * It then swaps the images and slides the switch.
     */
    private inner class OnOffClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            if (v.id == R.id.on_off_button) {
                if (torchOn) {
                    turnTorchOff()
                    torchOn = false
                    shareButton.setImageDrawable(resources.getDrawable(R.drawable.ic_share_app, null))
                    // Cancelling here stops the strobe's next tick from lighting the torch again
                    // after it was turned off.
                    strobeRunnable?.also{ mHandler.removeCallbacks(it) }
                }
                else {
                    torchOn = true
                    // Clears any queued strobe tick so that two runnables never toggle the torch
                    // at the same time.
                    strobeRunnable?.also{ mHandler.removeCallbacks(it) }
                    if (torchOn) {
                        when (strobeLevel) {
                            0 -> turnTorchOn()
                            1, 2, 3 -> toggleStrobe()
                        }
                    }
                    analyticsParams.putString(FirebaseAnalytics.Param.ITEM_NAME, "Torch On")
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, analyticsParams)
                    shareButton.setImageDrawable(resources.getDrawable(R.drawable.ic_share_app_light, null))

                }

                if (torchOn) {
                    torchOnOffBody.setImageDrawable(resources.getDrawable(R.drawable.ic_torch_with_light, null))
                    onOffButton.setImageDrawable(resources.getDrawable(R.drawable.ic_switch, null))
                    // Slides the switch up by buttonTravel over 150 ms; the off branch animates it
                    // back to 0.
                    ObjectAnimator.ofFloat(onOffButton, "translationY", -buttonTravel).apply {
                        duration = 150
                        start()
                    }
                    compassRing.setImageDrawable(resources.getDrawable(R.drawable.ic_compass_ext, null))
                }
                else {
                    torchOnOffBody.setImageDrawable(resources.getDrawable(R.drawable.ic_torch_no_light, null))
                    onOffButton.setImageDrawable(resources.getDrawable(R.drawable.ic_switch, null))
                    ObjectAnimator.ofFloat(onOffButton, "translationY", 0F).apply {
                        duration = 150
                        start()
                    }
                    compassRing.setImageDrawable(resources.getDrawable(R.drawable.ic_compass_external_off, null))
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        shareButton = findViewById<ImageView>(R.id.share_btn)
        adViewContainer = findViewById<FrameLayout>(R.id.adView_container)
        compassRing= findViewById<ImageView>(R.id.compass_ring)
        compassInternal= findViewById<ImageView>(R.id.compass_internal)
        strobeSeekBar = findViewById<SeekBar>(R.id.strobe_seekbar)
        onOffButton = findViewById<ImageView>(R.id.on_off_button)
        torchOnOffBody= findViewById<ImageView>(R.id.torch_on_off_body)
        permText = findViewById<TextView>(R.id.perm_txt)
        warningImg = findViewById<ImageView>(R.id.warning_img)
        analyticsParams = Bundle()

        shareButton.setImageDrawable(resources.getDrawable(R.drawable.ic_share_app, null))
        shareButton.visibility = View.VISIBLE
        shareButton.setOnClickListener{
            shareApp()
            analyticsParams.putString(FirebaseAnalytics.Param.ITEM_NAME, "App Shared via link")
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, analyticsParams)
        }

        // Dispatchers.Unconfined runs this body at once on the calling thread until its first
        // suspension, and the body has none. So analytics, sensorManager, buttonTravel, objCamMgr
        // and batteryLow are set before onCreate continues and before onResume reads them. The
        // inner launch(Main) is dispatched instead, so the ad and receiver setup runs after
        // onCreate returns.
        GlobalScope.launch(Unconfined) {

            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this@MainActivity)
            sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
            @Suppress("DEPRECATION") val defaultDisplay = windowManager.defaultDisplay

            val dm = DisplayMetrics()
            defaultDisplay.getMetrics(dm)

            screenHeightDp = (dm.heightPixels / dm.density).toInt()
            // Distance the switch slides, tuned per screen density
            val densityDecimal = String.format(Locale.US, "%.1f", dm.density).toFloat()
            buttonTravel = when (densityDecimal) {
                0.7f -> screenHeightDp * 0.016f
                0.8f -> screenHeightDp * 0.025f
                1f -> screenHeightDp * 0.034f
                1.3f -> screenHeightDp * 0.044f
                1.5f -> screenHeightDp * 0.052f
                2f -> screenHeightDp * 0.062f
                2.5f -> screenHeightDp * 0.060f
                2.6f -> screenHeightDp * 0.065f
                2.8f -> screenHeightDp * 0.07f
                3f -> screenHeightDp * 0.052f
                3.5f -> screenHeightDp * 0.080f
                4f -> screenHeightDp * 0.052f
                else -> screenHeightDp * 0.061f
            }

            if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null
                    && sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
                accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
                magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
            }

            objCamMgr = getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // Passing a null receiver only reads the current sticky battery intent; nothing stays
            // registered.
            val batteryStatus: Intent? = registerReceiver(null,
                    IntentFilter(Intent.ACTION_BATTERY_CHANGED))

            // Percentage is computed as level * 100 / scale in floating point; for example, level
            // 12 of scale 100 gives 12, which is at or below 15 and marks the battery low. Missing
            // extras give -100 / -1 = 100, so the battery is not marked low.
            val batteryPct = batteryStatus!!.getIntExtra(BatteryManager.EXTRA_LEVEL, -1).toFloat() * 100 / batteryStatus
                    .getIntExtra(BatteryManager.EXTRA_SCALE, -1)

            if (batteryPct <= 15) {
                batteryLow = true
                // The views were already found above, so the alert screen can be applied here,
                // before the permission check further down.
                showBatteryAlertUi() }

            MobileAds.initialize(this@MainActivity,EmptyCallback)

            @Suppress("DEPRECATION") val adDisplay = windowManager.defaultDisplay
            val adMetrics = DisplayMetrics()
            adDisplay.getMetrics(adMetrics)
            // Screen width in dp, which the adaptive banner size is computed from.
            val adWidth = (adMetrics.widthPixels / adMetrics.density).toInt()
            adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this@MainActivity, adWidth)
            launch(Main) {

                adView = AdView(this@MainActivity)
                // The ad view is attached to its container first, then given its unit id and size,
                // and then loaded.
                adViewContainer.addView(adView)
                adView.adUnitId = this@MainActivity.getString(R.string.banner_advert_unit_id)
                val adRequest = AdRequest.Builder().build()
                adView.setAdSize(adSize)
                adView.loadAd(adRequest)

                val batteryStateFilter = IntentFilter().apply {
                    addAction(Intent.ACTION_POWER_CONNECTED)
                    addAction(Intent.ACTION_BATTERY_LOW)
                    addAction(Intent.ACTION_BATTERY_OKAY)
                }

                batteryStateReceiver= object : BroadcastReceiver() {
                    @SuppressLint("NewApi")
                    override fun onReceive(context: Context, intent: Intent) {
                        when(intent.action) {
                            // Plugging in a charger clears the low-battery state and re-enables
                            // the controls, leaving a lit torch's images as they are. The compass
                            // restarts only when permission is granted, both sensors exist and
                            // the activity is resumed.
                            Intent.ACTION_POWER_CONNECTED -> {
                                if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null
                                        && sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
                                    if (!torchOn) showTorchReadyUi()
                                    batteryLow = false
                                    if (cameraPermissionGranted == true && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                                        sensorManager.apply {
                                            registerListener(this@MainActivity, accelerometer, SensorManager.SENSOR_DELAY_GAME)
                                            registerListener(this@MainActivity, magnetometer, SensorManager.SENSOR_DELAY_GAME)
                                        }
                                    }
                                } else {
                                    if (!torchOn) showTorchReadyUi()
                                    compassRing.setImageDrawable(resources.getDrawable(R.drawable.ic_compass_ext_deactiv, null))
                                    compassInternal.setImageDrawable(resources.getDrawable(R.drawable.ic_compass_deactivated, null))
                                    Toast.makeText(this@MainActivity, getString(R.string.compass_unavailable), LENGTH_LONG).show()
                                }
                            }
                            // Forces the torch off and cancels any strobe, then disables the
                            // controls and stops compass updates until power is connected again.
                            Intent.ACTION_BATTERY_LOW -> {
                                turnTorchOff()
                                torchOn = false
                                strobeRunnable?.also{ mHandler.removeCallbacks(it) }
                                showBatteryAlertUi()

                                if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null
                                        && sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
                                    sensorManager.apply {
                                        unregisterListener(this@MainActivity, accelerometer)
                                        unregisterListener(this@MainActivity, magnetometer)
                                    }
                                }
                            }
                        }
                    }
                }

                // This registration runs only after onCreate has returned, which is why onDestroy
                // checks isInitialized before unregistering.
                registerReceiver(batteryStateReceiver, batteryStateFilter)
            }
        }
        // The permission result decides the rest of onCreate; without permission, neither mHandler
        // nor the switch and seek bar listeners are set up.
        cameraPermissionGranted = ( ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        if ( cameraPermissionGranted == false) {
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
            // The answer arrives in onRequestPermissionsResult, which recreates the activity when
            // access is granted.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST_CODE)
        }
        else {
            // batteryLow was already set synchronously above, so this picks the correct starting
            // screen.
            if (batteryLow) showBatteryAlertUi() else showTorchReadyUi()

            // The no-argument Handler is bound to the current thread's looper, which here is the
            // main thread.
            mHandler = Handler()
            strobeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar,
                                               progress: Int,
                                               fromUser: Boolean) {
                    // Each change cancels any strobe; if the torch is lit, it restarts at the new
                    // level, and otherwise the level is only stored for the next tap.
                    strobeLevel = progress
                    strobeRunnable?.also{ mHandler.removeCallbacks(it) }
                    if (torchOn) {
                    analyticsParams.putString(FirebaseAnalytics.Param.ITEM_NAME, "Strobe set at level $progress")
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, analyticsParams)
                        when (progress) {
                            0 -> turnTorchOn()
                            1, 2, 3 -> toggleStrobe()
                        }
                    }
                }
                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
            onOffButton.setOnClickListener(OnOffClickListener())
        }
    }

    /**
     * Handles only the camera request: a grant restarts the activity, while a denial may show a
     * rationale dialog and a disabled screen.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            CAMERA_PERMISSION_REQUEST_CODE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    // recreate reruns onCreate, which now takes the granted path and wires up the
                    // controls.
                    recreate()
                else {
                    // The dialog and the disabled images appear only while the system still allows
                    // a rationale; otherwise this method changes nothing on screen.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        AlertDialog.Builder(this).apply {
                            setIcon(R.drawable.ic_info)
                            setMessage(R.string.access_request_rationale)
                            setTitle(R.string.access_request)
                            // OK asks for the permission again, and its result comes back to this
                            // same method.
                            setPositiveButton(resources.getString(android.R.string.ok)) { _, _ ->
                                ActivityCompat.requestPermissions(this@MainActivity,
                                        arrayOf(Manifest.permission.CAMERA),
                                        CAMERA_PERMISSION_REQUEST_CODE) }
                            setNegativeButton(resources.getString(android.R.string.cancel)) { dialog, _ -> dialog.dismiss() }
                        }.create().show()
                        torchOnOffBody.setImageDrawable(resources.getDrawable(R.drawable.ic_torch_deactivated, null))
                        onOffButton.setImageDrawable(resources.getDrawable(R.drawable.ic_switch_deactivated, null))
                        compassRing.setImageDrawable(resources.getDrawable(R.drawable.ic_compass_ext_deactiv, null))
                        compassInternal.setImageDrawable(resources.getDrawable(R.drawable.ic_compass_deactivated, null))
                        warningImg.setImageDrawable(resources.getDrawable(R.drawable.ic_warning, null))
                        permText.text = getText(R.string.permissions_not_granted)
                        torchOnOffBody.visibility = View.VISIBLE
                        onOffButton.visibility = View.VISIBLE
                        compassRing.visibility = View.VISIBLE
                        compassInternal.visibility = View.VISIBLE
                        warningImg.visibility = View.VISIBLE
                        permText.visibility = View.VISIBLE
                    }
                }
                return
            }
        }
    }

    /**
     * Logs an event on every resume, then starts compass updates only when permission is granted
     * and the battery is not low; devices lacking either sensor get a toast and greyed compass
     * images instead.
     */
    override fun onResume() {
        super.onResume()

        analyticsParams.putString(FirebaseAnalytics.Param.ITEM_NAME, "App Started.")
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, analyticsParams)

        if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null
                && sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            if (cameraPermissionGranted == true && !batteryLow) sensorManager.apply {
                // Both listeners use SENSOR_DELAY_GAME, and each event triggers a new dial
                // animation in onSensorChanged.
                registerListener(this@MainActivity, accelerometer, SensorManager.SENSOR_DELAY_GAME)
                registerListener(this@MainActivity, magnetometer, SensorManager.SENSOR_DELAY_GAME)
            }
        } else {
            Toast.makeText(this, getString(R.string.compass_unavailable), LENGTH_LONG).show()
            compassRing.setImageDrawable(resources.getDrawable(R.drawable.ic_compass_ext_deactiv, null))
            compassInternal.setImageDrawable(resources.getDrawable(R.drawable.ic_compass_deactivated, null))
        }
    }

    /**
     * Builds a plain-text ACTION_SEND intent with the app name as subject and the store link as
     * text, and starts it directly.
     */
    private fun shareApp(){
        Intent().apply {
            type = "text/plain"
            action = Intent.ACTION_SEND
            putExtra(EXTRA_SUBJECT, this@MainActivity.getString(R.string.app_name))
            val urlPlayStore = "https://play.google.com/store/apps/details?id=ke.co.delcomdigitals.flashlight"
            putExtra(EXTRA_TEXT, urlPlayStore)
        }.also { startActivity(it) }
    }

    /**
     * Shows all the controls but disables the switch and the seek bar, so no torch can be lit
     * until showTorchReadyUi enables them again.
     */
    fun showBatteryAlertUi() {
        torchOnOffBody.setImageDrawable(resources.getDrawable(R.drawable.ic_torch_deactivated, null))
        compassRing.setImageDrawable(resources.getDrawable(R.drawable.ic_compass_external_off, null))
        compassInternal.setImageDrawable(resources.getDrawable(R.drawable.ic_compass_deactivated, null))
        onOffButton.setImageDrawable(resources.getDrawable(R.drawable.ic_button_battery_alert, null))
        permText.visibility = View.GONE
        warningImg.visibility = View.GONE
        torchOnOffBody.visibility = View.VISIBLE
        compassRing.visibility = View.VISIBLE
        compassInternal.visibility = View.VISIBLE
        onOffButton.visibility = View.VISIBLE
        strobeSeekBar.visibility = View.VISIBLE
        onOffButton.isEnabled = false
        strobeSeekBar.isEnabled = false
    }

    /**
     * Shows the unlit torch and switch with the warning hidden, and enables the switch and the
     * seek bar.
     */
    fun showTorchReadyUi() {
        torchOnOffBody.setImageDrawable(resources.getDrawable(R.drawable.ic_torch_no_light, null))
        compassRing.setImageDrawable(resources.getDrawable(R.drawable.ic_compass_external_off, null))
        compassInternal.setImageDrawable(resources.getDrawable(R.drawable.ic_compass, null))
        onOffButton.setImageDrawable(resources.getDrawable(R.drawable.ic_switch, null))
        permText.visibility = View.GONE
        warningImg.visibility = View.GONE
        torchOnOffBody.visibility = View.VISIBLE
        compassRing.visibility = View.VISIBLE
        compassInternal.visibility = View.VISIBLE
        onOffButton.visibility = View.VISIBLE
        strobeSeekBar.visibility = View.VISIBLE
        onOffButton.isEnabled = true
        strobeSeekBar.isEnabled = true
    }

    /**
     * The one pending strobe tick. It is non-null only after toggleStrobe, which is reached only
     * once mHandler exists, so the ?.also cancels elsewhere never touch an unset mHandler.
     */
    private var strobeRunnable: Runnable? = null

    /**
     * Callers pass only strobeLevel 1 to 3, so the interval is 500, 250 or 166 ms by integer
     * division, and never a division by zero. The phase starts true and the first tick flips it,
     * so the torch goes off at once and comes on one interval later. For example, level 2 gives
     * off at 0 ms, on at 250 ms and off at 500 ms.
     */
    fun toggleStrobe() {
        val strobeInterval = (500 / strobeLevel).toLong()
        if (torchOn) {
            strobeFlip = true
            strobeRunnable = object : Runnable {
                override fun run() {
                    strobeFlip = !strobeFlip
                    if (strobeFlip) turnTorchOn() else turnTorchOff()
                    // Re-posting the same object keeps a single chain, which removeCallbacks on
                    // strobeRunnable stops.
                    mHandler.postDelayed(strobeRunnable!!, strobeInterval)
                }
            }
            mHandler.postDelayed(strobeRunnable!!, 0)
        }
        else {
            mHandler.removeCallbacks(strobeRunnable!!)
            turnTorchOff()
            torchOn = false
        }
    }

    /**
     * Both torch helpers switch the torch of the camera with id "0". Any exception is printed and
     * not rethrown, so callers update torchOn whether or not the call succeeded.
     */
    private fun turnTorchOff() {
        try {
            objCamMgr.setTorchMode("0",false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun turnTorchOn() {
        try {
            objCamMgr.setTorchMode("0",true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Smooths each reading into its buffer, and once both sensors have reported, turns the pair
     * into an azimuth and animates the dial to it.
     */
    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor == accelerometer) {
            lowPassFilter(event.values, gravityValues)
            hasAccelerometerReading = true
        } else if (event.sensor == magnetometer) {
            lowPassFilter(event.values, geomagneticValues)
            hasMagnetometerReading = true
        }
        if (hasAccelerometerReading && hasMagnetometerReading) {
            val rotationMatrix = FloatArray(9)
            // A frame is skipped when getRotationMatrix reports failure, and compassAngle then
            // stays unchanged.
            if (SensorManager.getRotationMatrix(rotationMatrix, null, gravityValues, geomagneticValues)) {
                val orientation = FloatArray(3)
                SensorManager.getOrientation(rotationMatrix, orientation)
                // The azimuth is mapped to the range 0 to 360; for example, -π/2 rad is -90°, plus
                // 360 gives 270, and 270 % 360 stays 270.
                val azimuth = (Math.toDegrees(orientation[0].toDouble()) + 360).toFloat() % 360

                // The dial turns around its centre from the last angle to minus the azimuth, so it
                // rotates opposite to the device heading.
                val rotateAnimation = RotateAnimation(compassAngle,
                        -azimuth,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f)
                rotateAnimation.duration = 1000
                // fillAfter keeps the final rotation on screen, and compassAngle records it as the
                // start of the next animation.
                rotateAnimation.fillAfter = true
                compassInternal.startAnimation(rotateAnimation)
                compassAngle = -azimuth
            }
        }

    }
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    // Smooths sensor readings to keep the compass from jittering
    private fun lowPassFilter(input: FloatArray, output: FloatArray) {
        for (i in input.indices) {
            // Each output moves 5% of the way toward the new reading; for example, output 0 and
            // input 10 give 0.5, and a second reading of 10 gives 0.975.
            output[i] = output[i] + 0.05f * (input[i] - output[i])
        }
    }

    /**
     * Unregisters the battery receiver only if its delayed setup has run, turns the torch off
     * directly, and cancels any strobe tick.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (::batteryStateReceiver.isInitialized) {
            unregisterReceiver(batteryStateReceiver)
        }
        try {
            objCamMgr.setTorchMode("0",false)
            torchOn = false
        } catch (e: Exception) {
            e.printStackTrace()
        }
        strobeRunnable?.also{ mHandler.removeCallbacks(it) }
    }

    override fun onPause() {
        super.onPause()
        // Stops compass updates whenever both sensors exist, whether or not onResume registered
        // them.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null
                && sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            sensorManager.apply {
                unregisterListener(this@MainActivity, accelerometer)
                unregisterListener(this@MainActivity, magnetometer)
            }
        }
    }

    /**
     * ZERO is the starting value for the integer fields, and the request code ties
     * requestPermissions to the matching branch in onRequestPermissionsResult.
     */
    companion object{
        const val ZERO = 0
        const val CAMERA_PERMISSION_REQUEST_CODE = 5633
    }
}
