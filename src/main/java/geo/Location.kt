package geo

import java.util.TimeZone

/**
 * A location that a screen shows, chosen by id ("#home" for the home).
 */
class Location(val userStore: UserStore, val name: String) {
    private var id: String? = null

    fun getId(): String? = id

    fun select(id: String, callback: () -> Unit) {
        this.id = userStore.resolveId(id)
        callback()
    }

    /**
     * The selected location's place: the settings "home_latitude" and "home_longitude" for the home
     * (by default the default home's), in the device's time zone.
     */
    fun getInfo(): LocationInfo? {
        if (id == null) return null
        val position = userStore.homeEarthPosition()
        return LocationInfo(position, TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000)
    }

    fun dispose() {
        id = null
    }
}
