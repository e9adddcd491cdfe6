package math

import util.FloatRange
import kotlin.math.pow
import kotlin.random.Random

object MathUtils {
    /**
     * v carried linearly from inMin..inMax onto outMin..outMax.
     */
    fun map(v: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float) =
        outMin + (v - inMin) / (inMax - inMin) * (outMax - outMin)

    /**
     * nextFloat is in [0, 1), so max itself is never returned.
     */
    fun randomFloat(min: Float, max: Float) = min + Random.nextFloat() * (max - min)

    /**
     * A random value of the range whose density grows as value^exponent (exponent > -1).
     */
    fun randomWithExponent(range: FloatRange, exponent: Float): Float {
        // Inverse-transform sampling: the CDF grows as value^(exponent + 1). Exponent 1 on 0..1
        // gives sqrt(u). Exponent -1 would divide by zero.
        val e = exponent + 1
        val a = range.start.pow(e)
        val b = range.end.pow(e)
        return (a + Random.nextFloat() * (b - a)).pow(1 / e)
    }
}
