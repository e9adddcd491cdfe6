package z6

/**
 * A colour with red, green and blue from 0 to 1.
 */
class Color(val r: Float, val g: Float, val b: Float) {
    /**
     * From 0xRRGGBB.
     */
    constructor(rgb: Int) : this((rgb shr 16 and 255) / 255f, (rgb shr 8 and 255) / 255f, (rgb and 255) / 255f)

    /**
     * Component by component; nothing here clamps the results to 0..1.
     */
    operator fun times(c: Color) = Color(r * c.r, g * c.g, b * c.b)

    operator fun times(f: Float) = Color(r * f, g * f, b * f)

    operator fun plus(c: Color) = Color(r + c.r, g + c.g, b + c.b)
}
