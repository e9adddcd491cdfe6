package yo.lib.gl.ui

import app.landscape.MainScreen
import app.landscape.ui.MainFragment
import format.WeatherFormatter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.WeatherServer

@RunWith(RobolectricTestRunner::class)
class HudHeaderTest {
    private val screen = MainScreen()
    private val settings = screen.settings

    @After
    fun close() = screen.close()

    private fun mainScreen(until: (MainFragment) -> Boolean = { true }) = screen.open(until)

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
        // A change while the indicator is shown resizes it.
        settings.edit().putString("time_format", "24").commit()
        screen.frames { true }
        assertEquals(150f, wide12.width, 0.01f)
    }
}
