package geo

import android.content.Context
import android.content.SharedPreferences
import core.AppComponents
import debug.DebugFlags
import records.WeatherRecord
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import weather.WeatherCache
import weather.WeatherRequestParams

/**
 * The user's locations: the home location is the setting "home_id", else the place found for the
 * device's position (none for a newcomer); "#home" names it, the default home while there is none.
 */
class UserStore {
    /**
     * Tells that the home changed: a place was found for the device's position.
     */
    @JvmField
    val homeChanged = Signal<Event>()
    private val prefs: SharedPreferences
        get() = AppComponents.get().context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val locationInfoStore = LocationInfoStore(homeChanged)

    /**
     * An explicit "home_id" wins over the place found for the device's position.
     */
    fun getHomeId(): String? = prefs.getString("home_id", null) ?: locationInfoStore.placeId()

    fun locationInfoStore() = locationInfoStore

    fun locationRepository() = this

    /**
     * Never null: falls back to DEFAULT_HOME_ID when neither setting holds a home.
     */
    fun resolveHomeId(): String? = getHomeId() ?: DEFAULT_HOME_ID

    fun resolveId(id: String): String? = if (id == "#home") resolveHomeId() else id

    /**
     * Hands the callback the home's stored record for the request, or null when there is none or
     * force asks for a new one.
     */
    fun findUpdatedWeather(force: Boolean, request: String, callback: WeatherRecord.Callback) {
        val homeId = resolveHomeId()
        // force skips the stored record even when one exists.
        callback.onRecordFound(if (force || homeId == null) null else WeatherCache.getRecord(homeId, request))
    }

    fun createRequestParams(source: String, request: String): WeatherRequestParams =
        WeatherRequestParams(checkNotNull(resolveId(source)) { "No location for $source" }, request)

    /**
     * Where the home lies: the device's last position when the home is the place found there, else
     * the settings "home_latitude" and "home_longitude" (by default the default home's).
     */
    fun homeEarthPosition(): LocationInfo.EarthPosition {
        // The device's position counts only while no explicit home is set, in the same order as
        // getHomeId.
        if (prefs.getString("home_id", null) == null) locationInfoStore.position()?.let { return it }
        // The coordinates are stored as floats, so even the defaults pass through float precision
        // before widening.
        return LocationInfo.EarthPosition(prefs.getFloat("home_latitude", 51.752f).toDouble(), prefs.getFloat("home_longitude", -1.256f).toDouble())
    }

    companion object {
        val isDebug: Boolean
            get() = DebugFlags.isDebug

        const val DEFAULT_HOME_ID = "2640729"
    }
}
