package geo

/**
 * A location that a screen shows, chosen by id ("#home" for the home).
 */
class Location(val userStore: UserStore, val name: String) {
    /**
     * Kept unresolved so "#home" follows later home changes; null until select and after dispose.
     */
    private var id: String? = null

    /**
     * The selected location's id, "#home" resolved now, so that it follows the home.
     */
    fun getId(): String? = id?.let { userStore.resolveId(it) }

    /**
     * The callback runs at once, after the id is stored.
     */
    fun select(id: String, callback: () -> Unit) {
        this.id = id
        callback()
    }

    /**
     * The selected location's place, where the home lies (see UserStore.homeEarthPosition).
     */
    fun getInfo(): LocationInfo? {
        val id = getId() ?: return null
        return LocationInfo(id, id, userStore.homeEarthPosition())
    }

    fun dispose() {
        id = null
    }
}
