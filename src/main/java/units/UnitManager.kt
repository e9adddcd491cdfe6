/*
 * Reads the units setting from the "settings" preferences and dispatches onChange when that key
 * changes.
 */
package units

import android.content.Context
import android.content.SharedPreferences
import core.AppComponents
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * The user's units, setting "units": "metric" (the default) or "us".
 */
object UnitManager {
    @JvmField
    val onChange = Signal<Event>()

    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "units") onChange.dispatch(Event())
    }

    /**
     * The listener is registered only when the preferences are first read, so changes are
     * signalled only after isFahrenheit has been called once.
     */
    private val prefs: SharedPreferences
        get() = AppComponents.get().context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .also { it.registerOnSharedPreferenceChangeListener(listener) }

    /**
     * A missing setting reads as metric.
     */
    fun isFahrenheit(): Boolean = prefs.getString("units", "metric") == "us"
}
