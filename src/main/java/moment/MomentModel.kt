package moment

import geo.Location
import records.WeatherRecord
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.event.ValueEvent
import rs.lib.mp.time.Moment
import weather.WeatherCache

/**
 * The weather and time at a location now. It follows the location's current weather record and
 * tells of each change with a ValueEvent holding a MomentModelDelta.
 */
class MomentModel(private val location: Location, val name: String) {
    @JvmField
    var temperature = Float.NaN
    @JvmField
    val onChange = Signal<Event>()
    private val moment = Moment()

    private val onWeatherChange = EventListener<Event> { e ->
        val record = (e as ValueEvent).value as WeatherRecord
        if (record.location() == location.getId() && record.request == "current") apply(record)
    }

    init {
        WeatherCache.getRecord(location.getId(), "current")?.let { temperature = it.temperature }
        WeatherCache.onChange.add(onWeatherChange)
    }

    fun getMoment() = moment

    private fun apply(record: WeatherRecord) {
        temperature = record.temperature
        onChange.dispatch(ValueEvent(MomentModelDelta(weather = true)))
    }

    fun dispose() {
        WeatherCache.onChange.remove(onWeatherChange)
        onChange.removeAll()
    }
}
