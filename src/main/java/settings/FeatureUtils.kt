/*
 * Reads and writes feature flags in the private SharedPreferences file "features". Every setter
 * saves with apply(), which changes the in-memory values at once and writes to disk in the
 * background. Defaults come from the getters: false for the tutorial and HUD flags, true for high
 * quality.
 */
package settings

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import core.AppComponents

/**
 * Feature settings and flags, kept in SharedPreferences.
 */
object FeatureUtils {
    /**
     * A getter rather than a stored field, so the object holds no context of its own and needs
     * AppComponents ready at each call.
     */
    private val context: Context
        get() = AppComponents.get().context

    private val prefs: SharedPreferences
        get() = context.getSharedPreferences("features", Context.MODE_PRIVATE)

    @JvmStatic
    fun getLong(key: String, defaultValue: Long): Long = prefs.getLong(key, defaultValue)

    @JvmStatic
    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    @JvmStatic
    fun setBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    @JvmStatic
    fun isHighQuality(): Boolean = prefs.getBoolean("high_quality", true)

    /**
     * Magic parallax follows the device's tilt, so it needs a gyroscope.
     */
    @JvmStatic
    fun isMagicParallaxSupported(): Boolean = context.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)

    @JvmStatic
    fun currentTimeMs(): Long = System.currentTimeMillis()

    @JvmStatic
    fun setTimeSwipeTutorialComplete(value: Boolean) = setBoolean("time_swipe_tutorial_complete", value)

    /**
     * Reads the key that setTimeSwipeTutorialComplete writes, so the two work as a pair.
     */
    @JvmStatic
    fun isTutorialComplete(): Boolean = prefs.getBoolean("time_swipe_tutorial_complete", false)

    @JvmStatic
    fun setHudSwipeDownDone(value: Boolean) = setBoolean("hud_swipe_down_done", value)

    @JvmStatic
    fun isHudSwipeDownDone(): Boolean = prefs.getBoolean("hud_swipe_down_done", false)

    @JvmStatic
    fun isHudSwipeClosed(): Boolean = prefs.getBoolean("hud_swipe_closed", false)

    @JvmStatic
    fun setHudSwipeClosed(value: Boolean) = setBoolean("hud_swipe_closed", value)
}
