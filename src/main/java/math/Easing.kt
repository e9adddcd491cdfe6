package math

import geom.Vector2

/**
 * Interpolation and easing curves.
 */
object Easing {
    /**
     * If min is greater than max, values below min return min and values above it never get to
     * max.
     */
    fun clamp(x: Float, min: Float, max: Float) = if (x < min) min else if (x > max) max else x

    fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t

    /**
     * Same as lerp: t outside 0..1 extrapolates past a or b.
     */
    fun mix(a: Float, b: Float, t: Float) = lerp(a, b, t)

    /**
     * Quadratic ease-out of t in 0..1.
     */
    fun easeOut(t: Float) = 1 - (1 - t) * (1 - t)

    /**
     * Quadratic ease-out at time t (1 being the end) from begin, by change.
     */
    fun easeOut(t: Float, begin: Float, change: Float) = begin + change * easeOut(t)

    /**
     * 0 below 0, 1 above 1, and a square in between, so that a sound fades out gently.
     */
    fun fadeCurve(x: Float): Float {
        // The clamp comes before the square so that negative x gives 0 instead of climbing again:
        // x = -0.5 gives 0, not 0.25.
        val t = clamp(x, 0f, 1f)
        return t * t
    }

    /**
     * Hermite step from e0 to e1, as GLSL smoothstep; e1 may be below e0.
     */
    fun smoothStep(e0: Float, e1: Float, x: Float): Float {
        // If e1 < e0 the ratio flips sign, so the step falls from 1 to 0 as x rises. With e0 == e1
        // the division is by zero, and a NaN ratio passes clamp unchanged.
        val t = linearStep(x, e0, e1)
        return t * t * (3 - 2 * t)
    }

    fun linearStep(x: Float, e0: Float, e1: Float) = clamp((x - e0) / (e1 - e0), 0f, 1f)

    /**
     * The y of the cubic Bezier curve from (0, 0) to (1, 1) with control points p1 and p2, at
     * x = t, as CSS timing functions.
     */
    fun cubicBezier(p1: Vector2, p2: Vector2, t: Float): Float {
        // One coordinate at parameter s. The endpoints 0 and 1 drop the first term and reduce the
        // last to s cubed.
        fun bezier(a: Float, b: Float, s: Float) = 3 * (1 - s) * (1 - s) * s * a + 3 * (1 - s) * s * s * b + s * s * s
        var low = 0f
        var high = 1f
        // Bisection on s, which holds while x(s) rises, as it does with control x in 0..1. Thirty
        // halvings leave a 2^-30 (about 1e-9) interval, finer than float precision.
        repeat(30) {
            val s = (low + high) / 2
            if (bezier(p1.x, p2.x, s) < t) low = s else high = s
        }
        return bezier(p1.y, p2.y, (low + high) / 2)
    }
}
