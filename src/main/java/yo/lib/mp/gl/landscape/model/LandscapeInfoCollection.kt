package yo.lib.mp.gl.landscape.model

/**
 * The infos of the landscapes known to the app, by id; a landscape that the app holds is read
 * from its manifest when first asked for.
 */
object LandscapeInfoCollection {
    private val infos = HashMap<String, LandscapeInfo>()

    @Synchronized
    @JvmStatic
    operator fun get(id: String): LandscapeInfo? {
        // A cached info always wins, even for a native id.
        infos[id]?.let { return it }
        if (!LandscapeInfo.isNative(id)) return null
        // A failed load gives null and is not cached, so the next call tries again.
        return runCatching { LandscapeInfo.load(id) }.getOrNull()?.also { infos[id] = it }
    }

    @Synchronized
    @JvmStatic
    fun put(info: LandscapeInfo) {
        infos[info.id] = info
    }
}
