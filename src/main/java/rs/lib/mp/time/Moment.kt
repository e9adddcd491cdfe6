package rs.lib.mp.time

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import time.TimeUtils

/**
 * The moment the landscape shows: live, it is now; else the time that was set.
 */
class Moment {
    @JvmField
    val onChange = Signal<Event>()
    private var fixedTime: Long? = null
    private var timeZone = 0

    /**
     * While live, the time is read anew at each call.
     */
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

    /**
     * The place's offset from UTC, in minutes.
     */
    fun getTimeZone() = timeZone

    fun setTimeZone(minutes: Int) {
        timeZone = minutes
    }

    /**
     * Shows the time that the place's clocks read as local (ms); apply() then tells of it.
     */
    fun setLocalTime(local: Long) {
        // Unlike setTime, this dispatches no change; call apply() after it. With zone 120, a local
        // 12:00 becomes 10:00 UTC.
        fixedTime = TimeUtils.localToUtc(local, timeZone)
    }

    fun apply() = onChange.dispatch(Event())
}
