/*
 * StationsMapActivity is run against a local StationsServer. The activity must list the stations
 * near home id 524901. A chosen station first shows progress, then a temperature and icon, and
 * then neither once the server is gone. The title builder is also checked: it bolds a short name
 * only when the short name differs from the full name.
 */
package app.station

import android.content.Context
import android.graphics.Typeface
import android.os.Looper
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.widgets.buildTitle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StationsServer
import weather.StationInfo
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class StationsMapActivityTest {
    private lateinit var server: StationsServer

    @Before
    fun startServer() {
        server = StationsServer.start()
        // Committed synchronously before any activity is built, so the activity reads the test
        // server's URL and home id.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("stations_server", server.url).putString("home_id", "524901").commit()
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Sleeps in 10 ms steps so network work on other threads can finish, then runs what it posted
     * to the main looper. After 5 s of wall-clock time it gives up silently, and the assertion
     * that follows reports the failure.
     */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun weatherPanelFollowsTheChosenStationsState() {
        val activity = Robolectric.buildActivity(StationsMapActivity::class.java).setup().get()
        val stations = activity.findViewById<LinearLayout>(R.id.stations)
        // The server's stations for this home are expected to become three rows.
        idleUntil { stations.childCount == 3 }
        val text = activity.findViewById<TextView>(R.id.text)
        val icon = activity.findViewById<View>(R.id.icon)
        val progress = activity.findViewById<View>(R.id.progress)
        stations.getChildAt(1).performClick()
        // Right after the click, before any idling, only the progress view shows.
        assertTrue(progress.isShown)
        assertFalse(text.isShown || icon.isShown)
        idleUntil { text.isShown }
        assertTrue(text.text.endsWith(" °C") && icon.isShown && !progress.isShown)
        // The title is the prefix, the short name and then the full name.
        assertEquals("Weather station: " + StationsServer.shortNameOf("524901-2") + " Station 524901-2",
            activity.findViewById<TextView>(R.id.station_title).text.toString())

        // With the server stopped, the request for the first station fails. Progress then hides,
        // and the weather text and icon stay hidden.
        server.stop()
        stations.getChildAt(0).performClick()
        idleUntil { !progress.isShown }
        assertFalse(text.isShown || icon.isShown)
    }

    @Test
    fun stationTitleBoldsAShortNameThatDiffersFromTheName() {
        val title = buildTitle(StationInfo("1", "London Heathrow", "EGLL")) as Spanned
        assertEquals("Weather station: EGLL London Heathrow", title.toString())
        val bold = title.getSpans(0, title.length, StyleSpan::class.java).single()
        assertEquals(Typeface.BOLD, bold.style)
        assertEquals("EGLL", title.substring(title.getSpanStart(bold), title.getSpanEnd(bold)))
        // When the short name equals the full name, or is null, only the name follows the prefix
        // and nothing is bolded.
        assertEquals("Weather station: Heathrow", buildTitle(StationInfo("2", "Heathrow", "Heathrow")).toString())
        assertEquals("Weather station: Heathrow", buildTitle(StationInfo("3", "Heathrow", null)).toString())
    }
}
