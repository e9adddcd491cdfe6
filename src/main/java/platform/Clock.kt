package platform

import rs.lib.mp.thread.ThreadController

/**
 * The app clock (milliseconds) and the main-loop dispatcher.
 */
object Clock {
    val threadController: ThreadController
        get() = ThreadController.main

    fun getInstance() = threadController

    fun getDefault() = threadController

    fun dispatcher() = threadController

    fun now(): Long = System.currentTimeMillis()

    fun getTime(): Long = now()

    fun currentTimeMs(): Long = now()

    fun currentTimeMillis(): Long = now()
}
