package geo

import android.content.Context
import android.content.SharedPreferences
import core.AppComponents
import records.WeatherRecord
import weather.WeatherCache
import weather.WeatherRequestParams

/**
 * The user's locations: the home location is the setting "home_id", "#home" names it.
 */
class UserStore {
    private val prefs: SharedPreferences
        get() = AppComponents.get().context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun getHomeId(): String? = prefs.getString("home_id", DEFAULT_HOME_ID)

    fun resolveId(id: String): String? = if (id == "#home") getHomeId() else id

    /**
     * Hands the callback the home's stored record for the request, or null when there is none or
     * force asks for a new one.
     */
    fun findUpdatedWeather(force: Boolean, request: String, callback: WeatherRecord.Callback) {
        val homeId = getHomeId()
        callback.onRecordFound(if (force || homeId == null) null else WeatherCache.getRecord(homeId, request))
    }

    fun createRequestParams(source: String, request: String): WeatherRequestParams =
        WeatherRequestParams(checkNotNull(resolveId(source)) { "No location for $source" }, request)

    fun homeEarthPosition() = LocationInfo.EarthPosition(
        prefs.getFloat("home_latitude", 51.752f).toDouble(), prefs.getFloat("home_longitude", -1.256f).toDouble())

    companion object {
        const val DEFAULT_HOME_ID = "2640729"
    }
}
