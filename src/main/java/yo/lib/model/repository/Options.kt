package yo.lib.model.repository

import android.content.Context
import android.content.SharedPreferences
import core.AppComponents
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * The user's options, in the SharedPreferences "settings": "photo_landscape_magic_parallax" and
 * "parallax" (the parallax strength, 0 for none). onChange tells of each change.
 */
class Options private constructor() {
    @JvmField
    val onChange = Signal<Event>()
    private val prefs: SharedPreferences = AppComponents.get().context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * Kept in a field, since SharedPreferences holds its change listeners only weakly.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> onChange.dispatch(Event()) }

    init {
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    fun getBoolean(key: String): Boolean = prefs.getBoolean(key, false)

    /**
     * 0.5 until the user sets it.
     */
    fun getUserParallax(): Float = prefs.getFloat("parallax", 0.5f)

    /**
     * Tells the listeners that options were written.
     */
    fun apply() = onChange.dispatch(Event())

    companion object {
        // One instance for the process, made at first use.
        @JvmStatic
        val read: Options by lazy { Options() }

        // Writing goes through the same instance as reading.
        @JvmStatic
        val write: Options
            get() = read
    }
}
