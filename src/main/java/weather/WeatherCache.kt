package weather

import engine.Engine
import records.WeatherRecord
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.event.ValueEvent

/**
 * The weather records loaded so far; onChange tells of each new one (a ValueEvent).
 */
object WeatherCache {
    private val records = HashMap<String, WeatherRecord>()

    @JvmField
    val onChange = Signal<Event>()

    /**
     * The key is "locationId/request". A null locationId gives a key starting "null/".
     */
    fun getRecord(locationId: String?, request: String): WeatherRecord? = synchronized(records) { records["$locationId/$request"] }

    fun put(record: WeatherRecord) {
        // A newer record for the same location and request replaces the older one.
        synchronized(records) { records[record.location() + "/" + record.request] = record }
        // Dispatched after the lock is let go, so listeners don't run while holding it.
        onChange.dispatch(ValueEvent(record))
    }

    /**
     * Whether the source's record for the request came from the provider and is still new.
     */
    @JvmStatic
    fun isUpToDate(source: String, request: String, providerId: String): Boolean {
        // The source is resolved to its location id first. Having no record counts as not up to
        // date.
        val record = getRecord(Engine.getInstance().store().userStore().resolveId(source), request) ?: return false
        return record.providerId == providerId && record.isUpdated()
    }
}
