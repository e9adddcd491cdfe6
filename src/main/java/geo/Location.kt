package geo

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

    fun dispose() {
        id = null
    }
}
