/*
 * Builds the radar timeline in code and fills it through two server requests, one after the other.
 * loadTimeLine asks for the hourly slot times, turns them into slots kept in slots and on the seek
 * bar, and only on success calls loadWeather, which sends those same slot times back to get one
 * icon each. Each request moves the bar through a LoadState, so each retry event reruns just its
 * own step; the weather retry reuses the last slots.
 */
package yo.radar

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import engine.Engine
import icons.WeatherIconsHolder
import net.ServerRequest
import time.TimeUtils
import weather.WeatherCell
import weather.WeatherTimeSlot
import yo.app.R
import yo.radar.view.TimeLineSeekBar
import yo.radar.view.TimeLineSeekBar.LoadState
import java.util.TimeZone
import kotlin.math.roundToInt

/**
 * The radar screen's timeline: the home location's forecast time slots, from two hours ago on, as
 * the seek bar's labels, and their weather icons, both from the weather server. A touch on the
 * timeline seeks to the touched slot; the retry buttons load again. The start command opens it
 * by name.
 */
class RadarActivity : AppCompatActivity() {
    lateinit var timeLine: TimeLineSeekBar
    private var slots = emptyList<WeatherTimeSlot>()
    /**
     * Read anew on each request, so a changed home location is used by the next load.
     */
    private val homeId get() = Engine.getInstance().store().userStore().resolveHomeId()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        timeLine = TimeLineSeekBar(this, null)
        timeLine.setBackgroundResource(R.color.radar_background)
        // Cell sizes are given in dp and scaled to pixels: at density 2.0 a cell is 64 px wide
        // with 8 px padding.
        val density = resources.displayMetrics.density
        timeLine.getWeatherCellsBar().setCellWidth((32 * density).roundToInt())
        timeLine.getWeatherCellsBar().setCellHorizontalPadding((4 * density).roundToInt())
        timeLine.retryEvent.add { loadTimeLine() }
        timeLine.weatherRetryEvent.add { loadWeather() }
        // Consumes every touch; a touch on the weather retry area is not turned into a seek.
        timeLine.setOnTouchListener { _, event ->
            if (!timeLine.isTouchOnWeatherRetry(event)) timeLine.seekToTouch(event)
            true
        }
        setContentView(timeLine)
        loadTimeLine()
    }

    private fun loadTimeLine() {
        timeLine.setState(LoadState.LOADING)
        val now = System.currentTimeMillis()
        // Rounds down to the hour in epoch milliseconds, then steps two hours back: at 10:25 UTC
        // the first slot asked for is 08:00.
        val from = now - now % HOUR - 2 * HOUR
        val request = ServerRequest("weather_server", "/forecast?location=$homeId&from=$from&hours=$SLOTS")
        request.onFinishCallbackFun = {
            val times = request.json?.getJSONArray("times")
            if (times == null) {
                timeLine.setState(LoadState.ERROR)
            } else {
                // The local zone's offset in hours at now, daylight saving included: +5:30 gives
                // 5.5.
                val zone = TimeZone.getDefault().getOffset(now) / HOUR.toFloat()
                slots = (0 until times.length()).map { i ->
                    val time = times.getLong(i)
                    // A slot is current when it started at most an hour before now; positions run
                    // from 0 to 1, so with 8 times slot 1 sits at 1/7.
                    WeatherTimeSlot(TimeLineSeekBar.formatTime(TimeUtils.applyTimeZone(time, zone)), time, now - time in 0 until HOUR,
                        i / (times.length() - 1f))
                }
                timeLine.setTimeZone(zone)
                timeLine.setValues(slots)
                timeLine.setMax(slots.size - 1)
                timeLine.setProgress(slots.indexOfFirst { it.current })
                loadWeather()
            }
        }
        request.start()
    }

    private fun loadWeather() {
        timeLine.setState(LoadState.LOADING_WEATHER)
        val request = ServerRequest("weather_server", "/forecast?location=$homeId&times=" + slots.joinToString(",") { it.time.toString() })
        request.onFinishCallbackFun = {
            val icons = request.json?.getJSONArray("icons")
            if (icons == null) {
                timeLine.setState(LoadState.ERROR_LOADING_WEATHER)
            } else {
                timeLine.getWeatherCellsBar().setWeatherCells((0 until icons.length()).map {
                    WeatherCell(WeatherIconsHolder.instance.baseResId() + icons.getInt(it), true)
                })
                timeLine.setState(LoadState.LOADED)
            }
        }
        request.start()
    }

    companion object {
        private const val HOUR = 3_600_000L
        private const val SLOTS = 8
    }
}
