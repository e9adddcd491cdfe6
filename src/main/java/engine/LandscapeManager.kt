package engine

import android.content.Context
import core.AppComponents

/**
 * Which landscape each location shows: "#home" shows the one last picked in the landscape list
 * (setting "home_landscape"), the ocean until then.
 */
object LandscapeManager {
    private val prefs
        get() = AppComponents.get().context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * Any id but "#home" passes through unchanged; the home falls back to "ocean" until one is
     * picked.
     */
    fun resolveLandscapeId(id: String): String = if (id == "#home") prefs.getString("home_landscape", "ocean")!! else id

    fun setHomeLandscapeId(id: String) {
        prefs.edit().putString("home_landscape", id).apply()
    }
}
