package diagnostics

import app.logging.AppLog

/**
 * The app's non-fatal error reports, with the extras set before them. No reporting SDK is here:
 * they go to AppLog.
 */
object ErrorReporter {
    private const val TAG = "ErrorReporter"
    private val extras = LinkedHashMap<String, String?>()

    @JvmField
    val instance = this

    @JvmStatic
    @Synchronized
    fun setExtra(key: String, value: String?) {
        extras[key] = value
    }

    @JvmStatic
    fun report(e: Throwable) = AppLog.error(TAG, "report: " + CrashReporter.stackTraceOf(e) + extrasText())

    @JvmStatic
    fun logException(e: Throwable) = AppLog.warning(TAG, "exception: $e" + extrasText())

    @Synchronized
    private fun extrasText(): String = if (extras.isEmpty()) "" else ", extras=$extras"
}
