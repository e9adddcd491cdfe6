package geom

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A 2-D vector; x and y are kept in [array], which goes to shaders as it is. Only normalize()
 * changes the vector; the other operations return a new one.
 */
class Vector2(x: Float, y: Float) {
    /**
     * array is never replaced, so anything holding a reference to it sees every change to x or y.
     */
    val array = floatArrayOf(x, y)

    constructor() : this(0f, 0f)

    var x: Float
        get() = array[0]
        set(value) {
            array[0] = value
        }

    var y: Float
        get() = array[1]
        set(value) {
            array[1] = value
        }

    fun add(v: Vector2) = Vector2(x + v.x, y + v.y)

    operator fun plus(v: Vector2) = add(v)

    operator fun minus(v: Vector2) = Vector2(x - v.x, y - v.y)

    operator fun times(f: Float) = Vector2(x * f, y * f)

    fun scaled(f: Float) = times(f)

    /**
     * Turned by deg degrees, counter-clockwise in a y-up frame.
     */
    fun rotate(deg: Float): Vector2 {
        val a = Math.toRadians(deg.toDouble())
        val c = cos(a).toFloat()
        val s = sin(a).toFloat()
        // (1,0) turned by 90 gives about (0,1), within float error.
        return Vector2(x * c - y * s, x * s + y * c)
    }

    fun rotated(deg: Float) = rotate(deg)

    fun dot(v: Vector2) = x * v.x + y * v.y

    fun normalize() {
        val length = sqrt(dot(this))
        // A zero vector stays as it is instead of becoming NaN.
        if (length == 0f) return
        x /= length
        y /= length
    }
}
