package debug

import app.logging.AppLog

object DebugTrace {
    /**
     * Logs where it was called from.
     */
    @JvmStatic
    fun trace() = AppLog.debug("DebugTrace", "trace: %s", Throwable().stackTrace.getOrNull(1))

    /**
     * Logs the thread it was called on.
     */
    @JvmStatic
    fun check() = AppLog.debug("DebugTrace", "check: thread=%s", Thread.currentThread().name)
}
