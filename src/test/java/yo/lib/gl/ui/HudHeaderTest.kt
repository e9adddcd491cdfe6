package yo.lib.gl.ui

import android.content.Context
import android.os.Looper
import app.landscape.ui.LandscapeActivity
import app.landscape.ui.MainFragment
import format.WeatherFormatter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.WeatherServer

@RunWith(RobolectricTestRunner::class)
class HudHeaderTest {
    private lateinit var server: WeatherServer
    private val settings = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)

    @Before
    fun startWeatherServer() {
        server = WeatherServer.start()
        settings.edit().putString("weather_server", server.url).commit()
    }

    @After
    fun stopWeatherServer() {
        server.stop()
    }

    /**
     * The main screen with its surface, after frames until the condition holds.
     */
    private fun mainScreen(until: (MainFragment) -> Boolean = { true }): MainFragment {
        val activity = Robolectric.buildActivity(LandscapeActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(android.R.id.content) as MainFragment
        fragment.glView.renderer.onSurfaceCreated(null, null)
        fragment.glView.renderer.onSurfaceChanged(null, 320, 400)
        val deadline = System.currentTimeMillis() + 5000
        do {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
            fragment.glView.renderer.onDrawFrame(null)
        } while (!until(fragment) && System.currentTimeMillis() < deadline)
        return fragment
    }

    private fun temperatureText(fragment: MainFragment) = fragment.hud!!.getHeader().temperatureIndicator.txt.getText()

    @Test
    fun temperatureIndicatorShowsTheHomeWeatherInTheUsersUnits() {
        settings.edit().putString("home_id", "524901").commit()
        val celsius = WeatherServer.temperatureFor("524901", "current")
        val fragment = mainScreen { temperatureText(it) != "?" }
        assertEquals(WeatherFormatter.formatTemperature(celsius, false, false), temperatureText(fragment))
        settings.edit().putString("units", "us").commit()
        fragment.glView.renderer.onDrawFrame(null)
        assertEquals(Math.round(celsius * 9 / 5 + 32).toString() + "°", temperatureText(fragment))
    }

    @Test
    fun timeIndicatorFollowsTheTimeFormat() {
        settings.edit().putString("time_format", "24").commit()
        val wide24 = mainScreen().hud!!.getHeader().timeIndicator
        assertEquals(150f, wide24.width, 0.01f)
        assertTrue(wide24.timeLabel.getText().matches(Regex("\\d{1,2}:\\d\\d")))
        settings.edit().putString("time_format", "12").commit()
        val wide12 = mainScreen().hud!!.getHeader().timeIndicator
        assertEquals(180f, wide12.width, 0.01f)
        assertTrue(wide12.timeLabel.getText().matches(Regex("\\d{1,2}:\\d\\d [AP]M")))
    }
}
