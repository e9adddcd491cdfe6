package yo.host.work

import androidx.work.ListenableWorker
import rs.lib.mp.task.Task
import runtime.MpRunnable

/**
 * Ends the worker's work with the outcome of its task: success; a retry after an error (the
 * worker's backoff); failure when it was cancelled.
 */
class TaskFinishWaiter(private val task: Task, private val worker: DownloadGeoLocationInfoWorker) : MpRunnable {
    override fun run() {
        // Order matters. Success is checked first and cancellation before the error case, so a
        // cancelled task fails rather than retries.
        worker.completer.set(when {
            task.isSuccess -> ListenableWorker.Result.success()
            task.isCancelled -> ListenableWorker.Result.failure()
            else -> ListenableWorker.Result.retry()
        })
    }
}
