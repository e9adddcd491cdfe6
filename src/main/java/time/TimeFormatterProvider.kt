/*
 * Shares one TimeFormatter and dispatches onChange when the "time_format" setting changes; events
 * start only after the first get() registers the listener.
 */
package time

import android.content.Context
import android.content.SharedPreferences
import core.AppComponents
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

object TimeFormatterProvider {
    private val formatter = TimeFormatter()

    @JvmField
    val onChange = Signal<Event>()

    /**
     * Kept in a field, since preferences hold their listeners weakly.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "time_format") onChange.dispatch(Event())
    }

    @JvmStatic
    fun get(): TimeFormatter {
        AppComponents.get().context.getSharedPreferences("settings", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener)
        return formatter
    }
}
