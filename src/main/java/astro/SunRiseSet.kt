package astro

import geo.LocationInfo
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/**
 * Sunrise and sunset of one day at a place, by the NOAA solar equations: the sun's declination and
 * the equation of time at local noon, and the hour angle at which the sun's centre is 0.833° below
 * the horizon (refraction and the sun's radius).
 *
 * @param utcDateMs the UTC time of the local midnight that starts the day
 * @param timeZoneMinutes the place's offset from UTC
 */
class SunRiseSet(position: LocationInfo.EarthPosition, private val utcDateMs: Long, timeZoneMinutes: Int, val name: String) {
    private val sunriseUtcMs: Long
    private val sunsetUtcMs: Long

    init {
        // Julian centuries from J2000.0, at local noon
        val t = ((utcDateMs + 12 * 3600000L) / 86400000.0 + 2440587.5 - 2451545.0) / 36525.0
        val meanLongitude = ((280.46646 + t * (36000.76983 + t * 0.0003032)) % 360 + 360) % 360
        val meanAnomaly = Math.toRadians(357.52911 + t * (35999.05029 - 0.0001537 * t))
        val eccentricity = 0.016708634 - t * (0.000042037 + 0.0000001267 * t)
        val center = sin(meanAnomaly) * (1.914602 - t * (0.004817 + 0.000014 * t)) +
            sin(2 * meanAnomaly) * (0.019993 - 0.000101 * t) + sin(3 * meanAnomaly) * 0.000289
        val omega = Math.toRadians(125.04 - 1934.136 * t)
        val apparentLongitude = Math.toRadians(meanLongitude + center - 0.00569 - 0.00478 * sin(omega))
        val obliquity = Math.toRadians(23 + (26 + (21.448 - t * (46.815 + t * (0.00059 - t * 0.001813))) / 60) / 60 +
            0.00256 * cos(omega))
        val declination = asin(sin(obliquity) * sin(apparentLongitude))
        val y = tan(obliquity / 2) * tan(obliquity / 2)
        val l0 = Math.toRadians(meanLongitude)
        val equationOfTimeMinutes = 4 * Math.toDegrees(y * sin(2 * l0) - 2 * eccentricity * sin(meanAnomaly) +
            4 * eccentricity * y * sin(meanAnomaly) * cos(2 * l0) - 0.5 * y * y * sin(4 * l0) -
            1.25 * eccentricity * eccentricity * sin(2 * meanAnomaly))
        val latitude = Math.toRadians(position.latitude)
        val cosHourAngle = (cos(Math.toRadians(90.833)) - sin(latitude) * sin(declination)) / (cos(latitude) * cos(declination))
        // solar noon, in local minutes after the local midnight
        val solarNoonMinutes = 720 - 4 * position.longitude - equationOfTimeMinutes + timeZoneMinutes
        val noonMs = utcDateMs + (solarNoonMinutes * 60000).toLong()
        when {
            // polar night: the sun stays below, sunrise and sunset both at solar noon
            cosHourAngle >= 1 -> {
                sunriseUtcMs = noonMs
                sunsetUtcMs = noonMs
            }
            // midnight sun: up the whole day
            cosHourAngle <= -1 -> {
                sunriseUtcMs = utcDateMs
                sunsetUtcMs = utcDateMs + 86400000L
            }
            else -> {
                val halfDayMs = (4 * Math.toDegrees(acos(cosHourAngle)) * 60000).toLong()
                sunriseUtcMs = noonMs - halfDayMs
                sunsetUtcMs = noonMs + halfDayMs
            }
        }
    }

    /**
     * Milliseconds from the local midnight to sunrise.
     */
    fun getSunriseTimeMs() = sunriseUtcMs - utcDateMs

    /**
     * Milliseconds from the local midnight to sunset.
     */
    fun getSunsetTimeMs() = sunsetUtcMs - utcDateMs
}
