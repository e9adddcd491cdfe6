package diagnostics

import app.logging.AppLog
import java.io.PrintWriter
import java.io.StringWriter

/**
 * The app's crash-report breadcrumbs and reports. No crash SDK is here: they go to AppLog.
 */
object CrashReporter {
    private const val TAG = "CrashReporter"

    @JvmStatic
    fun info(tag: String, message: String) = AppLog.info(tag, message)

    @JvmStatic
    fun info(message: String) = AppLog.info(TAG, message)

    @JvmStatic
    fun debug(tag: String, message: String) = AppLog.debug(tag, message)

    @JvmStatic
    fun report(e: Throwable) = AppLog.error(TAG, "report: " + stackTraceOf(e))

    @JvmStatic
    fun report(message: String) = AppLog.error(TAG, "report: $message")

    @JvmStatic
    fun reportError(message: String, details: String) = AppLog.error(TAG, "report: $message, $details")

    @JvmStatic
    fun reportError(message: String, e: Throwable) = AppLog.error(TAG, "report: $message, " + stackTraceOf(e))

    @JvmStatic
    fun stackTraceOf(e: Throwable): String {
        val writer = StringWriter()
        e.printStackTrace(PrintWriter(writer))
        return writer.toString()
    }
}
