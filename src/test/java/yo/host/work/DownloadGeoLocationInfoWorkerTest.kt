/*
 * Tests DownloadGeoLocationInfoWorker through WorkManager against a local GeoServer and
 * WeatherServer. Before each test both servers start, their URLs go into the "settings"
 * preferences the app reads, and the connectivity shadow reports a validated active network; after
 * each test both stop. work reads the unique work "download-geo-location-info", runUntil waits on
 * it while draining the main Looper, and placeId reads the stored place id, so tests check results
 * through the work's state and the settings.
 */
package yo.host.work

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.landscape.ui.LandscapeActivity
import engine.Engine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import server.GeoServer
import server.WeatherServer
import weather.WeatherCache

@RunWith(RobolectricTestRunner::class)
class DownloadGeoLocationInfoWorkerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private lateinit var geoServer: GeoServer
    private lateinit var weatherServer: WeatherServer

    @Before
    fun startServers() {
        geoServer = GeoServer.start()
        weatherServer = WeatherServer.start()
        settings.edit().putString("geo_server", geoServer.url).putString("weather_server", weatherServer.url).commit()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val validated = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, validated)
    }

    @After
    fun stopServers() {
        geoServer.stop()
        weatherServer.stop()
    }

    /**
     * Only the first WorkInfo of the unique work is read; null before any is scheduled.
     */
    private fun work(): WorkInfo? = WorkManager.getInstance(app).getWorkInfosForUniqueWork("download-geo-location-info").get().firstOrNull()

    /**
     * Lets the main thread and WorkManager's threads run until the condition holds.
     */
    private fun runUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!condition()) {
            // The failure message includes the current WorkInfo.
            assertTrue("timed out " + work(), System.currentTimeMillis() < deadline)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun placeId() = settings.getString("geo_place_id", null)

    @Test
    fun newPositionStoresThePlaceAndRefreshesTheHomeWeather() {
        // The permission is granted before the activity is set up, so the activity starts with
        // location access.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        Robolectric.buildActivity(LandscapeActivity::class.java).setup()
        val position = Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 51.5074
            longitude = -0.1278
            time = System.currentTimeMillis()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(position)
        // Waits for both the cached forecast and the work's success, as they finish at different
        // times.
        runUntil { WeatherCache.getRecord(placeId(), "forecast") != null && work()?.state == WorkInfo.State.SUCCEEDED }
        // The place id is the position rounded to two decimals: 51.5074 and -0.1278 give
        // "51.51,-0.13".
        assertEquals("51.51,-0.13", placeId())
        assertEquals("51.51,-0.13", Engine.getInstance().store().userStore().getHomeId())
        for (request in listOf("current", "forecast")) {
            // Each cached record's temperature matches what the weather server gives for that
            // place and request.
            assertEquals(WeatherServer.temperatureFor("51.51,-0.13", request), WeatherCache.getRecord("51.51,-0.13", request)!!.temperature)
        }
    }

    @Test
    fun lookupFailureRetriesAndCancelReplaceAndOverrideAreKept() {
        // Latitude 95 lies outside -90 to 90, so the lookup fails and the work is enqueued again
        // after its first attempt.
        DownloadGeoLocationInfoWorker.schedule(95.0, 0.0, 0.0, 10f, "test")
        runUntil { work()?.runAttemptCount == 1 && work()?.state == WorkInfo.State.ENQUEUED }
        assertNull(placeId())
        assertTrue(DownloadGeoLocationInfoWorker.isScheduled())

        // Cancelling ends the enqueued retry.
        DownloadGeoLocationInfoWorker.cancelDownload()
        assertFalse(DownloadGeoLocationInfoWorker.isScheduled())
        assertEquals(WorkInfo.State.CANCELLED, work()!!.state)

        DownloadGeoLocationInfoWorker.schedule(1.0, 1.0, 0.0, 10f, "test")
        assertTrue(DownloadGeoLocationInfoWorker.isScheduled())
        // Scheduling again replaces the pending request, so the place comes from the last one,
        // 2,2.
        DownloadGeoLocationInfoWorker.schedule(2.0, 2.0, 0.0, 10f, "test")
        runUntil { work()?.state == WorkInfo.State.SUCCEEDED }
        assertEquals("2.00,2.00", placeId())

        // "10,20" in geo_override makes the next run use that position instead of the scheduled
        // 3,3.
        settings.edit().putString("geo_override", "10,20").commit()
        DownloadGeoLocationInfoWorker.schedule(3.0, 3.0, 0.0, 10f, "test")
        runUntil { work()?.state == WorkInfo.State.SUCCEEDED }
        assertEquals("10.00,20.00", placeId())
    }
}
