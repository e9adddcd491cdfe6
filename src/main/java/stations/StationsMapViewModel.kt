/*
 * Keeps one server request at a time: each load cancels the one before, and stop() cancels the
 * current one. So a callback runs only for the latest request, and only while started. select()
 * remembers the station even when stopped, so a later start() reloads it once the list is known.
 */
package stations

import androidx.lifecycle.ViewModel
import common.Resource
import engine.Engine
import net.ServerRequest
import rs.lib.mp.event.Signal
import weather.StationInfo

/**
 * The stations map's state, from the stations server: the stations near the home location
 * (stationsEvent), and the chosen station's weather (stateEvent: loading, then the summary, or no
 * data when it failed). Loads run between start() and stop().
 */
class StationsMapViewModel : ViewModel() {
    val stationsEvent = Signal<List<StationInfo>>()
    val stateEvent = Signal<Resource<WeatherSummary>?>()
    private var stations = emptyList<StationInfo>()
    private var station: StationInfo? = null
    private var started = false
    private var request: ServerRequest? = null

    fun start() {
        started = true
        // While the list is empty (first start, or an earlier list load failed or was cancelled),
        // only the list loads; a station selected meanwhile waits for another select() or start().
        if (stations.isEmpty()) loadStations() else station?.let { select(it) }
    }

    fun stop() {
        started = false
        request?.cancel()
        request = null
    }

    fun select(station: StationInfo) {
        this.station = station
        if (!started) return
        stateEvent.dispatch(Resource(true, null))
        // This cancels a list load still running, since load keeps only one request.
        load("/station?id=" + station.id) { json ->
            stateEvent.dispatch(Resource(false, json?.let { WeatherSummary(it.getString("text"), it.getInt("icon")) }))
        }
    }

    private fun loadStations() {
        load("/stations?location=" + Engine.getInstance().store().userStore().resolveHomeId()) { json ->
            val items = json?.getJSONArray("stations") ?: return@load
            stations = (0 until items.length()).map { i ->
                val item = items.getJSONObject(i)
                StationInfo(item.getString("id"), item.getString("name"), if (item.isNull("shortName")) null else item.getString("shortName"))
            }
            stationsEvent.dispatch(stations)
        }
    }

    private fun load(path: String, callback: (org.json.JSONObject?) -> Unit) {
        request?.cancel()
        val task = ServerRequest("stations_server", path)
        // Cancelled requests never call back, so a replaced or stopped load dispatches nothing; a
        // null json gives select a Resource with no data.
        task.onFinishCallbackFun = { if (!task.isCancelled) callback(task.json) }
        request = task
        task.start()
    }
}
