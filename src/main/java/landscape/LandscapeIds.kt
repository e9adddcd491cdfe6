package landscape

/**
 * Landscape ids: the name of a landscape's cover image is the last part of its uri.
 */
object LandscapeIds {
    @JvmStatic
    fun coverName(uri: String): String = uri.trimEnd('/').substringAfterLast('/')
}
