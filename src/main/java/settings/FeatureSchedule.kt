package settings

import android.content.Context
import android.content.SharedPreferences
import core.AppComponents

/**
 * When offers and reminders come again: for each key a next time and the interval after it,
 * kept in SharedPreferences.
 */
object FeatureSchedule {
    private const val HOUR_MS = 60 * 60 * 1000L
    /**
     * Sale comes weekly and the missing-temperature reminder hourly, unless setInterval stored
     * another interval.
     */
    private val defaultIntervals = mapOf("sale" to 7 * 24 * HOUR_MS, "temperatureNotificationMissing" to HOUR_MS)

    /**
     * Looked up through AppComponents on each use, so the app's components must be ready.
     */
    private val prefs: SharedPreferences
        get() = AppComponents.get().context.getSharedPreferences("feature_schedule", Context.MODE_PRIVATE)

    /**
     * The stored interval, else the key's default, else 24 hours.
     */
    @JvmStatic
    fun getInterval(key: String): Long = prefs.getLong("interval_$key", defaultIntervals[key] ?: 24 * HOUR_MS)

    @JvmStatic
    fun setInterval(key: String, intervalMs: Long) = prefs.edit().putLong("interval_$key", intervalMs).apply()

    /**
     * Due when its next time has come; a key never scheduled is due, -1 is never.
     */
    @JvmStatic
    fun isDue(key: String): Boolean {
        val next = prefs.getLong("next_$key", 0)
        // A stored -1 is never due, however far the clock moves.
        return next != -1L && next <= System.currentTimeMillis()
    }

    /**
     * -1 means never.
     */
    @JvmStatic
    fun setNextTime(key: String, timeMs: Long) = prefs.edit().putLong("next_$key", timeMs).apply()

    @JvmStatic
    fun markShown(key: String) = prefs.edit().putLong("shown_$key", System.currentTimeMillis()).apply()

    @JvmStatic
    fun markOffered(featureId: String) = prefs.edit().putBoolean("offered_$featureId", true).apply()

    @JvmStatic
    fun setRandomOffered(value: Boolean) = prefs.edit().putBoolean("random_offered", value).apply()

    @JvmStatic
    fun isRandomOffered(): Boolean = prefs.getBoolean("random_offered", false)
}
