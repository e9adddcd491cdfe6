/*
 * Every leveled call formats its message, prints it to the Android log and appends it to a bounded
 * history. The joined text of that history is kept in logText. logInfo and logDebug bypass both
 * and forward straight to CrashReporter. A single lock on the deque guards the history and logText
 * together.
 */
package app.logging

import android.util.Log
import diagnostics.CrashReporter
import java.util.Locale

/**
 * The app's log: each line goes to the system log under the tag "AppLog", and the last lines are
 * kept in logText for error reports.
 */
object AppLog {
    private const val TAG = "AppLog"
    private const val MAX_LINES = 200
    private val lines = ArrayDeque<String>()

    @JvmField
    var logText = ""

    fun setEnabled(enabled: Boolean) {
    }

    fun logInfo(tag: String, message: String) {
        CrashReporter.info(tag, message)
    }

    fun logDebug(tag: String, message: String) {
        // Tag and message are joined into one string, for example "Net::timeout".
        CrashReporter.info(tag + "::" + message)
    }

    @JvmStatic
    fun getLogText(): String = logText

    @JvmStatic
    fun info(message: String) = write(Log.INFO, null, message)

    @JvmStatic
    fun info(tag: String, format: String, vararg args: Any?) = write(Log.INFO, tag, format(format, args))

    @JvmStatic
    fun debug(message: String) = write(Log.DEBUG, null, message)

    @JvmStatic
    fun debug(tag: String, format: String, vararg args: Any?) = write(Log.DEBUG, tag, format(format, args))

    @JvmStatic
    fun warning(message: String) = write(Log.WARN, null, message)

    @JvmStatic
    fun warning(tag: String, format: String, vararg args: Any?) = write(Log.WARN, tag, format(format, args))

    @JvmStatic
    fun error(message: String) = write(Log.ERROR, null, message)

    @JvmStatic
    fun error(tag: String, format: String, vararg args: Any?) = write(Log.ERROR, tag, format(format, args))

    /**
     * Logs the full stack trace text at error level.
     */
    @JvmStatic
    fun error(e: Throwable) = write(Log.ERROR, null, CrashReporter.stackTraceOf(e))

    @JvmStatic
    fun logError(message: String, extra: String) = write(Log.ERROR, null, "$message, $extra")

    /**
     * Logs the message with the place it was called from.
     */
    @JvmStatic
    fun trace(message: String) = write(Log.VERBOSE, null, message + " at " + Throwable().stackTrace.getOrNull(1))

    /**
     * Without arguments the format string is returned unchanged, so a stray "%" in a plain message
     * is printed as-is. Locale.US fixes number formatting, for example ("%.1f", 2.5) gives "2.5".
     */
    private fun format(format: String, args: Array<out Any?>): String =
        if (args.isEmpty()) format else String.format(Locale.US, format, *args)

    private fun write(priority: Int, tag: String?, message: String) {
        // A tag prefixes the line, for example tag "Net" and message "x" give "Net: x".
        val line = if (tag == null) message else "$tag: $message"
        Log.println(priority, TAG, line)
        synchronized(lines) {
            lines.addLast(line)
            if (lines.size > MAX_LINES) lines.removeFirst()
            logText = lines.joinToString("\n")
        }
    }
}
