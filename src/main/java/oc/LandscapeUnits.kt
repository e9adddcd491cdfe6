package oc

/**
 * Distances of the landscape's world: a unit is UNITS_PER_METER of a meter.
 */
object LandscapeUnits {
    /**
     * For example, 2.5 meters is 25 units.
     */
    const val UNITS_PER_METER = 10f

    /**
     * Meters to units.
     */
    fun convert(meters: Float) = meters * UNITS_PER_METER
}
