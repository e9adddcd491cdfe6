package z6

import geom.Vector2
import kotlin.math.cos
import kotlin.math.sin

/**
 * A 4-component vector for shader uniforms; as a colour x, y, z are red, green, blue.
 */
class Vector4(var x: Float, var y: Float, var z: Float, var w: Float) {
    constructor() : this(0f, 0f, 0f, 0f)
    constructor(f: Float) : this(f, f, f, f)
    constructor(color: Color, w: Float) : this(color.r, color.g, color.b, w)
    /**
     * Two 2D vectors packed as (a.x, a.y, b.x, b.y).
     */
    constructor(a: Vector2, b: Vector2) : this(a.x, a.y, b.x, b.y)

    operator fun get(i: Int) = when (i) {
        0 -> x
        1 -> y
        2 -> z
        3 -> w
        else -> throw IndexOutOfBoundsException("Vector4 index $i")
    }

    operator fun set(i: Int, value: Float) = when (i) {
        0 -> x = value
        1 -> y = value
        2 -> z = value
        3 -> w = value
        else -> throw IndexOutOfBoundsException("Vector4 index $i")
    }

    /**
     * Takes red, green and blue; w stays.
     */
    fun setFrom(color: Color) {
        x = color.r
        y = color.g
        z = color.b
    }

    fun toColor() = Color(x, y, z)

    fun toArray() = floatArrayOf(x, y, z, w)

    /**
     * Returns a new vector; this one is unchanged.
     */
    fun swapXY() = Vector4(y, x, z, w)

    operator fun plus(v: Vector4) = Vector4(x + v.x, y + v.y, z + v.z, w + v.w)

    operator fun times(f: Float) = Vector4(x * f, y * f, z * f, w * f)

    /**
     * Subtracts from all four components, w included.
     */
    operator fun minus(f: Float) = Vector4(x - f, y - f, z - f, w - f)

    companion object {
        /**
         * The 2x2 rotation matrix by angle radians, column by column.
         */
        fun rotationMatrix(angle: Float): Vector4 {
            val c = cos(angle)
            val s = sin(angle)
            // Columns (c, s) and (-s, c): angle pi/2 gives (0, 1, -1, 0), turning (1, 0) to (0,
            // 1).
            return Vector4(c, s, -s, c)
        }
    }
}
