package yo.lib.mp.gl.landscape.model

/**
 * The landscape infos known to the app, by id.
 */
object LandscapeInfoCollection {
    private val infos = HashMap<String, LandscapeInfo>()

    @Synchronized
    fun get(id: String): LandscapeInfo? = infos[id]

    @Synchronized
    fun put(info: LandscapeInfo) {
        infos[info.id] = info
    }
}
