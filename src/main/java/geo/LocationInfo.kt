package geo

/**
 * Where a location lies on the earth (degrees) and its time zone (minutes from UTC).
 */
class LocationInfo(private val earthPosition: EarthPosition, private val timeZone: Int) {
    class EarthPosition(val latitude: Double, val longitude: Double)

    fun getEarthPosition() = earthPosition

    fun getTimeZone() = timeZone
}
