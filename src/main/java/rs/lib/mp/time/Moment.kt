package rs.lib.mp.time

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * The moment the landscape shows: live, it is now; else the time that was set.
 */
class Moment {
    @JvmField
    val onChange = Signal<Event>()
    private var fixedTime: Long? = null

    fun getTime(): Long = fixedTime ?: System.currentTimeMillis()

    /**
     * The instant the moment shows.
     */
    fun getRealTime(): Long = getTime()

    fun isLive(): Boolean = fixedTime == null

    /**
     * A time to show instead of now; null goes back to live.
     */
    fun setTime(time: Long?) {
        fixedTime = time
        onChange.dispatch(Event())
    }
}
