package time

import android.content.Context
import android.text.format.DateFormat
import core.AppComponents
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Setting "time_format": "24", "12", or the system's choice when unset. Times to format are
 * milliseconds with their time zone already applied, so they are written as UTC.
 */
class TimeFormatter {
    fun is24Hour(): Boolean {
        val context = AppComponents.get().context
        return when (context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("time_format", null)) {
            "24" -> true
            "12" -> false
            else -> DateFormat.is24HourFormat(context)
        }
    }

    /**
     * In 12-hour form this reads like "3 PM"; Locale.US keeps the AM/PM marker in English.
     */
    fun formatHour(timeMs: Long): String = format(if (is24Hour()) "HH" else "h a", timeMs)

    fun formatTime(timeMs: Long, seconds: Boolean, noAmPm: Boolean): String {
        val pattern = (if (is24Hour()) "HH:mm" else "h:mm") + (if (seconds) ":ss" else "")
        // noAmPm drops the marker only in 12-hour form: 15:05 gives "3:05".
        return format(if (is24Hour() || noAmPm) pattern else "$pattern a", timeMs)
    }

    /**
     * A new formatter on each call, so calls from several threads share none.
     */
    private fun format(pattern: String, timeMs: Long): String =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(timeMs)
}
