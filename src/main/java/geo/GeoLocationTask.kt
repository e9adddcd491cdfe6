/*
 * Asks the server what place lies at a position and keeps it as a LocationInfo with the reply's id
 * and name but the coordinates that were asked for. doRun lets the base request run first.
 * result() stays null until then, and also when no JSON came or parsing failed.
 */
package geo

import app.logging.AppLog
import net.ServerRequest
import rs.lib.mp.RsError
import rs.lib.mp.task.TaskEvent
import java.net.URLEncoder

/**
 * Looks a position up on the geo server (the setting "geo_server"): result() is the place there.
 */
class GeoLocationTask(private val location: GeoLocation) : ServerRequest("geo_server", "/geo?" + query(location)) {
    private var info: LocationInfo? = null

    init {
        name = "GeoLocationTask ${location.latitude},${location.longitude}"
    }

    fun result(): LocationInfo? = info

    override fun doRun() {
        super.doRun()
        // With no JSON, return and leave info null.
        val json = json ?: return
        try {
            info = LocationInfo(json.getString("id"), json.getString("name"), LocationInfo.EarthPosition(location.latitude.toDouble(), location.longitude.toDouble()))
        } catch (e: Exception) {
            errorFinish(RsError("json", e.toString()))
        }
    }

    override fun doFinish(event: TaskEvent) {
        AppLog.info("GeoLocationTask", "%s, place=%s", describe(), info?.name)
    }

    private companion object {
        /**
         * Null ids still send their key with an empty value, e.g.
         * lat=1.5&lon=2.0&deviceId=&clientItem=, and each value is URL-encoded as UTF-8.
         */
        fun query(location: GeoLocation) = listOf("lat" to location.latitude.toString(), "lon" to location.longitude.toString(),
            "deviceId" to (location.deviceId ?: ""), "clientItem" to (location.clientItem ?: ""))
            .joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
    }
}
