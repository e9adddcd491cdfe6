package yo.radar

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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
import java.time.Duration
import server.WeatherServer
import yo.app.R
import yo.radar.view.TimeLineSeekBar
import yo.radar.view.TimeLineSeekBar.LoadState

@RunWith(RobolectricTestRunner::class)
class RadarActivityTest {
    private lateinit var server: WeatherServer
    private val settings = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)

    @Before
    fun startServer() {
        server = WeatherServer.start()
        settings.edit().putString("weather_server", server.url).commit()
    }

    @After
    fun stopServer() = server.stop()

    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    private fun TimeLineSeekBar.shown(id: Int) = findViewById<View>(id).isShown

    private fun TimeLineSeekBar.labels() = findViewById<ViewGroup>(R.id.time_line).let { line -> (0 until line.childCount).map { (line.getChildAt(it) as TextView).text.toString() } }

    private fun loaded(): RadarActivity {
        val activity = Robolectric.buildActivity(RadarActivity::class.java).setup().get()
        idleUntil { activity.timeLine.getWeatherCellsBar().isShown }
        return activity
    }

    /**
     * A touch on the time line at the x of the slot's position, or at the given x.
     */
    private fun touch(activity: RadarActivity, position: Float, x: Int? = null) {
        val bar = activity.timeLine.getSeekBarWithLabel()
        val loc = IntArray(2).also { bar.seekBar.getLocationOnScreen(it) }
        val line = IntArray(2).also { activity.timeLine.findViewById<View>(R.id.time_line).getLocationOnScreen(it) }
        val touchX = (x ?: (loc[0] + bar.seekBar.paddingLeft + position * bar.axisWidth).toInt()).toFloat()
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            activity.dispatchTouchEvent(MotionEvent.obtain(time, time, action, touchX, line[1] + 4f, 0))
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    @Test
    fun seekBarShowsTheForecastSlotsAndMovesToATouchedSlot() {
        val activity = loaded()
        val bar = activity.timeLine
        val seekBar = bar.getSeekBarWithLabel().seekBar
        assertEquals(7, seekBar.max)
        assertEquals(2, seekBar.progress)
        assertEquals(8, bar.getWeatherCellsBar().childCount)
        val now = bar.getSeekBarWithLabel().getLabelForProgress()
        assertTrue(bar.labels().toString(), now in bar.labels() && bar.labels().size >= 3)
        touch(activity, 5 / 7f)
        assertEquals(5, seekBar.progress)
        assertEquals(bar.getSeekBarWithLabel().getLabelForProgress(), bar.labels().first())
        assertTrue(now in bar.labels())
    }

    @Test
    fun aTappedTimeLabelMovesTheSeekBarToItsTime() {
        val activity = loaded()
        val line = activity.timeLine.findViewById<ViewGroup>(R.id.time_line)
        (0 until line.childCount).map { line.getChildAt(it) }.last { it.tag != null }.performClick()
        assertEquals(7, activity.timeLine.getSeekBarWithLabel().seekBar.progress)
    }

    @Test
    fun touchesPastEitherEndOfTheAxisSeekToTheEnds() {
        val activity = loaded()
        val seekBar = activity.timeLine.getSeekBarWithLabel().seekBar
        touch(activity, 0f, x = seekBar.width - 2)
        assertEquals(7, seekBar.progress)
        touch(activity, 0f, x = 2)
        assertEquals(0, seekBar.progress)
    }

    @Test
    fun eachLoadStateShowsAndHidesWhatItShould() {
        val bar = loaded().timeLine
        val ids = listOf(R.id.progress_bar, R.id.retry, R.id.seek_bar, R.id.time_line, R.id.icons, R.id.weather_progress_bar, R.id.weather_retry)
        val shown = mapOf(
            LoadState.LOADING to listOf(R.id.progress_bar),
            LoadState.ERROR to listOf(R.id.retry),
            LoadState.LOADING_WEATHER to listOf(R.id.seek_bar, R.id.time_line, R.id.weather_progress_bar),
            LoadState.ERROR_LOADING_WEATHER to listOf(R.id.seek_bar, R.id.time_line, R.id.weather_retry),
            LoadState.LOADED to listOf(R.id.seek_bar, R.id.time_line, R.id.icons))
        for ((state, visible) in shown) {
            bar.setState(state)
            assertEquals(state.name, visible, ids.filter { bar.shown(it) })
        }
    }

    @Test
    fun retryButtonsLoadAgain() {
        settings.edit().putString("weather_server", "http://127.0.0.1:1").commit()
        val activity = Robolectric.buildActivity(RadarActivity::class.java).setup().get()
        val bar = activity.timeLine
        idleUntil { bar.shown(R.id.retry) }
        assertFalse(bar.shown(R.id.seek_bar))
        settings.edit().putString("weather_server", server.url).commit()
        bar.findViewById<View>(R.id.retry).performClick()
        idleUntil { bar.shown(R.id.icons) }
        assertTrue(bar.shown(R.id.seek_bar))

        bar.setState(LoadState.ERROR_LOADING_WEATHER)
        bar.getWeatherCellsBar().setWeatherCells(emptyList())
        bar.findViewById<View>(R.id.weather_retry).performClick()
        assertTrue(bar.shown(R.id.weather_progress_bar))
        idleUntil { bar.shown(R.id.icons) }
        assertEquals(8, bar.getWeatherCellsBar().childCount)
    }

    @Test
    fun slotTimesReadAsHoursOnTheHourIn12HourModeAndAsTimesOtherwise() {
        val threeThirtyPm = (15 * 60 + 30) * 60_000L
        settings.edit().putString("time_format", "12").commit()
        assertEquals("3 PM", TimeLineSeekBar.formatTime(15 * 3_600_000L))
        assertEquals("3:30 PM", TimeLineSeekBar.formatTime(threeThirtyPm))
        settings.edit().putString("time_format", "24").commit()
        assertEquals("15:00", TimeLineSeekBar.formatTime(15 * 3_600_000L))
    }
}
