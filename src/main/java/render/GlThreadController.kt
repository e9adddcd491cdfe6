package render

import gl.SurfaceOwner
import rs.lib.mp.thread.ThreadController

/**
 * The GL thread's controller: work waits in a queue that the renderer runs at each frame.
 */
class GlThreadController : ThreadController(null), SurfaceOwner {
    private class Work(val time: Long, val block: () -> Unit)

    private val queue = ArrayList<Work>()
    /**
     * Volatile because isInThread reads it from any thread.
     */
    @Volatile
    var thread: Thread? = null

    override val isInThread: Boolean
        get() = Thread.currentThread() == thread

    private var released = false

    override fun post(block: () -> Unit) = postDelayed(block, 0)

    /**
     * Work posted once the surface is released is dropped.
     */
    @Synchronized
    override fun postDelayed(block: () -> Unit, delayMs: Long) {
        if (!released) queue.add(Work(System.currentTimeMillis() + delayMs, block))
    }

    @Synchronized
    override fun setReleased(released: Boolean) {
        this.released = released
        // Work already queued is dropped as well as later posts, so none of it runs after the
        // release.
        if (released) queue.clear()
    }

    /**
     * Runs the work that is due, in the order it came.
     */
    fun runQueue() {
        val now = System.currentTimeMillis()
        // Due work is taken out under the lock and run outside it. Other threads can post while it
        // runs, and work that a block posts waits for the next call.
        val due = synchronized(this) { queue.filter { it.time <= now }.also { queue.removeAll(it) } }
        due.forEach { it.block() }
    }
}
