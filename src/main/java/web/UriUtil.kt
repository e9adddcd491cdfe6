package web

object UriUtil {
    /**
     * Whether the text is an address on the web (http or https).
     */
    @JvmStatic
    fun isWebUri(text: String): Boolean = text.startsWith("http://", true) || text.startsWith("https://", true)
}
