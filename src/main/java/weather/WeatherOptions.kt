package weather

import android.content.Context
import core.AppComponents

/**
 * Which weather the app keeps up to date: the settings "weather_current" and "weather_forecast",
 * both on unless set off.
 */
object WeatherOptions {
    private val prefs
        get() = AppComponents.get().context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * Both default to true, so a setting never written counts as on.
     */
    fun isCurrentNeeded() = prefs.getBoolean("weather_current", true)

    fun isForecastNeeded() = prefs.getBoolean("weather_forecast", true)
}
