package geo

import java.util.TimeZone

/**
 * A place: its location id (weather is asked for by it), its name, where it lies on the earth
 * (degrees) and its time zone (minutes from UTC, the device's unless given).
 */
class LocationInfo(
    val id: String,
    val name: String,
    private val earthPosition: EarthPosition,
    private val timeZone: Int = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000,
) {
    class EarthPosition(val latitude: Double, val longitude: Double)

    fun getEarthPosition() = earthPosition

    /**
     * Fixed when the object is built: a device offset of +2 hours gives 120, and later daylight
     * changes don't update it.
     */
    fun getTimeZone() = timeZone
}
