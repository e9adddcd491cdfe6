package rs.lib.mp.thread

import android.os.Handler
import android.os.Looper
import runtime.MpRunnable

/**
 * Runs work on one thread: a looper's, or (with no looper) a thread that drains its queue itself,
 * such as the GL thread. It is also that thread's executor (ThreadUtil).
 */
open class ThreadController(private val looper: Looper?) {
    private val handler = looper?.let { Handler(it) }

    init {
        ThreadUtil.register(this)
    }

    open val isInThread: Boolean
        get() = looper != null && Looper.myLooper() == looper

    open fun post(block: () -> Unit) {
        handler!!.post(block)
    }

    open fun postDelayed(block: () -> Unit, delayMs: Long) {
        handler!!.postDelayed(block, delayMs)
    }

    /**
     * Drops all work still waiting on this controller.
     */
    open fun clear() {
        handler!!.removeCallbacksAndMessages(null)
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

    fun getExecutor(): ThreadController = this

    fun schedule(runnable: MpRunnable) = queueEvent(runnable)

    companion object {
        @JvmStatic
        val main: ThreadController by lazy { ThreadController(Looper.getMainLooper()) }
    }
}
