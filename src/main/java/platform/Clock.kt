package platform

import rs.lib.mp.thread.ThreadController

/**
 * The app clock (milliseconds) and the main-loop dispatcher.
 */
object Clock {
    val threadController: ThreadController
        get() = ThreadController.main

    /**
     * Wall-clock time, which jumps if the system clock is changed.
     */
    fun now(): Long = System.currentTimeMillis()
}
