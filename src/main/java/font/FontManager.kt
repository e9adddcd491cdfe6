/*
 * Font sizes times scale, e.g. scale 2: medium 32, small 24.
 */
package font

class FontManager(private val scale: Float) {
    fun getMediumFontStyle() = FontStyle(16 * scale)

    fun getSmallFontStyle() = FontStyle(12 * scale)
}
