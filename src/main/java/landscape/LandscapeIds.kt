package landscape

/**
 * Landscape ids: the name of a landscape's cover image is the last part of its uri.
 */
object LandscapeIds {
    /**
     * A trailing slash is ignored: "a/b/cover/" gives "cover".
     */
    @JvmStatic
    fun coverName(uri: String): String = uri.trimEnd('/').substringAfterLast('/')

    /**
     * The catalogue names each landscape of the showcase by its landscape id.
     */
    @JvmStatic
    fun toLandscapeId(showcaseId: String): String = showcaseId
}
