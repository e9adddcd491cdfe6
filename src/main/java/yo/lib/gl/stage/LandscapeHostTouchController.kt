package yo.lib.gl.stage

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.TouchEvent
import rs.lib.mp.time.Moment
import kotlin.math.abs

/**
 * Horizontal swipes over the landscape move the moment's time: a swipe to the left across the
 * whole width goes 12 hours on. A swipe starts once a touch has gone 10 px sideways.
 */
class LandscapeHostTouchController(private val moment: Moment) {
    @JvmField
    val onHorizontalSwipeStart = Signal<Event>()
    @JvmField
    val onHorizontalSwipeEnd = Signal<Event>()
    private var startX = 0f
    private var startTime = 0L
    private var swiping = false

    fun onTouch(e: TouchEvent, width: Float) {
        if (e.isBegan()) {
            startX = e.x
            swiping = false
        } else if (e.isMove()) {
            if (!swiping && abs(e.x - startX) > 10) {
                swiping = true
                onHorizontalSwipeStart.dispatch(e)
                // Read after the start listeners have run, so any time they set is the base the
                // swipe moves from.
                startTime = moment.getTime()
            }
            // With a width of 1000 px, a finger 500 px left of where it began gives 500 / 1000 *
            // 12 h, so 6 hours on; to the right goes back.
            if (swiping) moment.setTime(startTime + ((startX - e.x) / width * 12 * HOUR_MS).toLong())
        } else if (swiping) {
            swiping = false
            onHorizontalSwipeEnd.dispatch(e)
        }
    }

    companion object {
        private const val HOUR_MS = 60 * 60 * 1000L
    }
}
