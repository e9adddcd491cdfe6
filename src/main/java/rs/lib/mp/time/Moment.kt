package rs.lib.mp.time

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * The moment the landscape shows: live, it is now.
 */
class Moment {
    val onChange = Signal<Event>()

    fun getTime(): Long = System.currentTimeMillis()
}
