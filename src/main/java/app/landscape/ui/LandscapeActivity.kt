package app.landscape.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.activityresult.ActivityResultController
import app.logging.AppLog
import androidx.lifecycle.Lifecycle
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import app.widgets.openUri
import runtime.MpRunnable
import yo.host.work.DownloadGeoLocationInfoWorker

/**
 * The launcher: the landscape screen's activity, showing MainFragment. Activity results go to its
 * ActivityResultController. While it is started, each new position of the device (when the app may
 * know it) schedules the lookup of the place there and its weather. It tells of its pauses and
 * resumes.
 */
class LandscapeActivity : AppCompatActivity() {
    val activityResultController = ActivityResultController()
    @JvmField
    val onPauseEvent = Signal<Event>()
    @JvmField
    val onResumeEvent = Signal<Event>()
    val lifecycleCallbacks = LifecycleCallbacks()
    val intentParser = LandscapeIntentParser()
    /**
     * Each position update schedules the lookup with the fix's coordinates, altitude, accuracy and
     * provider.
     */
    private val locationListener = LocationListener {
        DownloadGeoLocationInfoWorker.schedule(it.latitude, it.longitude, it.altitude, it.accuracy, it.provider)
    }

    /**
     * The landscape file (a .yla) that the launch intent hands over, to be shown.
     */
    val landscapeUri: Uri?
        get() = intent.data?.takeIf { intent.action == Intent.ACTION_VIEW && it.path?.endsWith(".yla") == true }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLog.info("LandscapeActivity", "onCreate")
        intentParser.parseIntent(intent)
        AppLog.info("LandscapeActivity", "intent: location=%s, date=%s, time=%s, plain=%s", intentParser.locationId, intentParser.date, intentParser.time, intentParser.isPlainLaunch)
        // Only on a fresh start: after a recreation the fragment manager restores MainFragment,
        // and replacing it would make a new one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, MainFragment()).commit()
        }
    }

    override fun onStart() {
        super.onStart()
        // Without coarse location no updates are asked for. The network provider then reports at
        // most every 60 seconds (60_000 ms), and only after a move of 100 m.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            (getSystemService(LOCATION_SERVICE) as LocationManager).requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60_000L, 100f, locationListener)
        }
    }

    override fun onResume() {
        super.onResume()
        onResumeEvent.dispatch(Event())
    }

    override fun onPause() {
        super.onPause()
        onPauseEvent.dispatch(Event())
    }

    /**
     * Background means below STARTED: after onStop, or before onStart.
     */
    fun isInBackground() = !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    override fun onStop() {
        // The stop callbacks run before the location updates end and before the superclass stops.
        lifecycleCallbacks.onStop.forEach { it.run() }
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(locationListener)
        super.onStop()
    }

    /**
     * Opens the app of the package, or its page in the store when it isn't installed.
     */
    fun openApp(packageName: String, newTask: Boolean) {
        // With no launch intent for the package, its store page opens instead.
        val intent = packageManager.getLaunchIntentForPackage(packageName) ?: return openUri(Uri.parse("market://details?id=$packageName"))
        if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    class LifecycleCallbacks {
        /**
         * Run in the order added; nothing removes one, so each added runnable runs at every stop.
         */
        val onStop = ArrayList<MpRunnable>()

        fun addOnStop(runnable: MpRunnable) {
            onStop.add(runnable)
        }
    }

    @Deprecated("Results of startActivityForResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The controller sees each result after the superclass.
        activityResultController.onActivityResult(requestCode, resultCode, data)
    }
}
