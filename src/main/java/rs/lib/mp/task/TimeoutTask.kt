package rs.lib.mp.task

import rs.lib.mp.RsError
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadUtil

/**
 * Runs the task and fails, cancelling it, when it is not done within the time.
 */
class TimeoutTask(private val timeoutMs: Long, private val task: Task) : Task() {
    init {
        add(task)
    }

    override fun doStart() {
        // The timer runs on the thread that starts this task, or on main when that thread has no
        // controller.
        val thread = ThreadUtil.getCurrentThread() ?: ThreadController.main
        thread.postDelayed({
            // A task that ended before the time ran out is left alone, so a late timer does
            // nothing.
            if (isRunning) {
                errorFinish(RsError("timeout", "$name timed out after $timeoutMs ms"))
                task.cancel()
            }
        }, timeoutMs)
        super.doStart()
    }
}
