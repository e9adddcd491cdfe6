package weather

import android.content.Context
import core.AppComponents

/**
 * What a weather request asks for; the provider is the setting "weather_provider".
 */
class WeatherRequestParams(val locationId: String, val request: String) {
    var forceUpdate = false
    var caller: String? = null

    /**
     * Read on each call, so a changed setting applies to the next request. Falls back to "default"
     * when unset.
     */
    fun providerId(): String =
        AppComponents.get().context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("weather_provider", "default")!!
}
