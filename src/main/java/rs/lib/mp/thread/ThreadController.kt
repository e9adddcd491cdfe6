package rs.lib.mp.thread

import android.os.Handler
import android.os.Looper
import runtime.MpRunnable

/**
 * Runs work on one looper thread. It is also that thread's executor (ThreadUtil).
 */
open class ThreadController(val looper: Looper) {
    private val handler = Handler(looper)

    init {
        ThreadUtil.register(this)
    }

    val isInThread: Boolean
        get() = Looper.myLooper() == looper

    open fun post(block: () -> Unit) {
        handler.post(block)
    }

    fun enqueue(block: () -> Unit) = post(block)

    fun postDelayed(block: () -> Unit, delayMs: Long) {
        handler.postDelayed(block, delayMs)
    }

    /**
     * Runs the block at once on this thread, else posts it.
     */
    fun execute(block: () -> Unit) {
        if (isInThread) block() else post(block)
    }

    fun execute(runnable: Runnable) = execute { runnable.run() }

    fun queueEvent(runnable: MpRunnable) = post { runnable.run() }

    fun checkThread() {
        check(isInThread) { "Called from ${Thread.currentThread().name}, not from the thread of $looper" }
    }

    fun getExecutor(): ThreadController = this

    fun schedule(runnable: MpRunnable) = queueEvent(runnable)

    /**
     * Drops all work still waiting on this controller.
     */
    fun clear() {
        handler.removeCallbacksAndMessages(null)
    }

    companion object {
        @JvmStatic
        val main: ThreadController by lazy { ThreadController(Looper.getMainLooper()) }
    }
}
