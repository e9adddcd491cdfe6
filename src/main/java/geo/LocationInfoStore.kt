/*
 * Persists the place found for the device's position in the shared settings and dispatches the
 * changed signal after each put. The position is stored as comma-joined text, latitude first, and
 * position() reads back only latitude and longitude.
 */
package geo

import android.content.Context
import app.logging.AppLog
import core.AppComponents
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * The place found for the device's last position, kept in the settings; storing one tells changed.
 */
class LocationInfoStore(private val changed: Signal<Event>) {
    private val prefs
        get() = AppComponents.get().context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun put(latitude: Double, longitude: Double, altitude: Double, accuracy: Float, info: LocationInfo) {
        val position = "$latitude,$longitude,$altitude,$accuracy"
        prefs.edit().putString("geo_place_id", info.id).putString("geo_place_name", info.name).putString("geo_position", position).apply()
        AppLog.info("LocationInfoStore", "place %s (%s) at %s", info.name, info.id, position)
        changed.dispatch(Event())
    }

    fun placeId(): String? = prefs.getString("geo_place_id", null)

    /**
     * Reads fields 0 and 1 of e.g. "51.7,-1.2,80.0,12.5"; altitude and accuracy are ignored.
     */
    fun position(): LocationInfo.EarthPosition? = prefs.getString("geo_position", null)?.split(',')?.let {
        LocationInfo.EarthPosition(it[0].toDouble(), it[1].toDouble())
    }
}
