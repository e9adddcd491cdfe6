package rs.lib.mp.thread

import android.os.Handler
import android.os.Looper
import runtime.MpRunnable

/**
 * Runs work on one thread: a looper's, or (with no looper) a thread that drains its queue itself,
 * such as the GL thread. Its executor holds the work scheduled on the thread (ThreadUtil).
 */
open class ThreadController(private val looper: Looper?) {
    /**
     * No handler without a looper, so post and postDelayed throw; a controller without a looper
     * needs a subclass that overrides them.
     */
    private val handler = looper?.let { Handler(it) }

    init {
        // Registered so that ThreadUtil.getCurrentThread can find the controller of the calling
        // thread.
        ThreadUtil.register(this)
    }

    /**
     * False without a looper, unless a subclass says otherwise.
     */
    open val isInThread: Boolean
        get() = looper != null && Looper.myLooper() == looper

    open fun post(block: () -> Unit) {
        handler!!.post(block)
    }

    open fun postDelayed(block: () -> Unit, delayMs: Long) {
        handler!!.postDelayed(block, delayMs)
    }

    fun enqueue(block: () -> Unit) = post(block)

    /**
     * Runs the block at once on this thread, else posts it.
     */
    fun execute(block: () -> Unit) {
        if (isInThread) block() else post(block)
    }

    fun execute(runnable: Runnable) = execute { runnable.run() }

    fun queueEvent(runnable: MpRunnable) = post { runnable.run() }

    fun checkThread() {
        check(isInThread) { "Called from ${Thread.currentThread().name}, not from the thread of $this" }
    }

    private val executor = Executor(this)

    fun getExecutor() = executor

    /**
     * Work scheduled on the thread through it, which its clear() drops, leaving other posted work.
     */
    class Executor(private val thread: ThreadController) {
        private val scheduled = ArrayList<MpRunnable>()

        @Synchronized
        fun schedule(runnable: MpRunnable) {
            scheduled.add(runnable)
            // The runnable is removed under the lock before it runs, so one dropped by clear()
            // meanwhile never runs. The runnable itself runs outside the lock.
            thread.post { if (synchronized(this) { scheduled.remove(runnable) }) runnable.run() }
        }

        @Synchronized
        fun clear() = scheduled.clear()
    }

    companion object {
        /**
         * Made on first use, for the main looper.
         */
        @JvmStatic
        val main: ThreadController by lazy { ThreadController(Looper.getMainLooper()) }
    }
}
