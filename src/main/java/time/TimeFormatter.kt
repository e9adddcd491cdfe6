package time

import android.content.Context
import android.text.format.DateFormat
import core.AppComponents

/**
 * Setting "time_format": "24", "12", or the system's choice when unset.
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
}
