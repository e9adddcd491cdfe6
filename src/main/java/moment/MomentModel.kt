package moment

import geo.Location
import records.WeatherRecord
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.event.ValueEvent
import rs.lib.mp.time.Moment
import weather.WeatherCache
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin

/**
 * The weather and time at a location now. It follows the location's current weather record and
 * tells of each change with a ValueEvent holding a MomentModelDelta.
 */
class MomentModel(val location: Location, val name: String) {
    @JvmField
    var temperature = Float.NaN
    var record: WeatherRecord? = null
        private set
    @JvmField
    val onChange = Signal<Event>()
    private val moment = Moment()

    /**
     * The cache reports every record. Only this location's "current" record is applied; forecasts
     * and other locations are ignored.
     */
    private val onWeatherChange = EventListener<Event> { e ->
        val record = (e as ValueEvent).value as WeatherRecord
        if (record.location() == location.getId() && record.request == "current") apply(record)
    }

    init {
        // Until the location's info is known, the moment keeps its default time zone.
        location.getInfo()?.let { moment.setTimeZone(it.getTimeZone()) }
        // Starts from the cached record, if there is one, without dispatching. Later records
        // arrive through onWeatherChange.
        WeatherCache.getRecord(location.getId(), "current")?.let { temperature = it.temperature; record = it }
        // Stays registered until dispose(), and until then WeatherCache holds a reference to this
        // model.
        WeatherCache.onChange.add(onWeatherChange)
        moment.onChange.add { onChange.dispatch(ValueEvent(MomentModelDelta(all = true))) }
    }

    fun getMoment() = moment

    fun getInfo() = Info()

    /**
     * Tells of the moment as it is now.
     */
    fun apply() = onChange.dispatch(ValueEvent(MomentModelDelta(all = true)))

    /**
     * What is known of the moment's place: the time there, once the place is known.
     */
    inner class Info {
        // Null until the location's info is known. The time is the current wall clock, not the
        // moment's time.
        fun getLocalTimeInfo(): LocalTimeInfo? = location.getInfo()?.let { LocalTimeInfo(System.currentTimeMillis()) }
    }

    class LocalTimeInfo(private val time: Long) {
        fun getTime() = time
    }

    /**
     * Where the sun stands at the moment's time over the location.
     */
    fun getAstro(): Astro {
        // With no earth position the sun is reported at elevation 0, on the horizon.
        val position = location.getInfo()?.getEarthPosition() ?: return Astro(Sun(0f))
        // Days counted from the J2000.0 epoch, which is 10957.5 days after the Unix epoch.
        val days = moment.getTime() / 86400000.0 - 10957.5
        val anomaly = Math.toRadians(357.529 + 0.98560028 * days)
        val longitude = Math.toRadians(280.459 + 0.98564736 * days) + Math.toRadians(1.915) * sin(anomaly) + Math.toRadians(0.020) * sin(2 * anomaly)
        // 23.439 degrees is the obliquity of the ecliptic, Earth's axial tilt.
        val declination = asin(sin(Math.toRadians(23.439)) * sin(longitude))
        val rightAscension = Math.atan2(cos(Math.toRadians(23.439)) * sin(longitude), cos(longitude))
        // Local sidereal time. East longitudes are positive and add to it.
        val siderealTime = Math.toRadians(280.46061837 + 360.98564736629 * days) + Math.toRadians(position.longitude)
        val hourAngle = siderealTime - rightAscension
        val latitude = Math.toRadians(position.latitude)
        // Altitude from latitude, declination and hour angle, in radians until the degree
        // conversion below.
        val elevation = asin(sin(latitude) * sin(declination) + cos(latitude) * cos(declination) * cos(hourAngle))
        return Astro(Sun((elevation * 180 / PI).toFloat()))
    }

    /**
     * The sun's elevation in degrees above the horizon.
     */
    class Sun(@JvmField val elevation: Float)

    class Astro(@JvmField val sun: Sun)

    private fun apply(record: WeatherRecord) {
        temperature = record.temperature
        this.record = record
        onChange.dispatch(ValueEvent(MomentModelDelta(weather = true)))
    }

    fun dispose() {
        WeatherCache.onChange.remove(onWeatherChange)
        // Removes every onChange listener, including those added by other code.
        onChange.removeAll()
    }
}
