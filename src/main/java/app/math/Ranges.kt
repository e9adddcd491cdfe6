package app.math

import util.FloatRange
import kotlin.random.Random

/**
 * A random value of the range, evenly spread.
 */
fun pickInRange(range: FloatRange) = range.start + Random.nextFloat() * (range.end - range.start)
