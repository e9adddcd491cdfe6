package geo

import android.content.Context
import app.logging.AppLog
import core.AppComponents
import org.json.JSONObject
import rs.lib.mp.RsError
import rs.lib.mp.task.BackgroundTask
import rs.lib.mp.task.TaskEvent
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Looks a position up on the geo server (the setting "geo_server"): result() is the place there.
 */
class GeoLocationTask(private val location: GeoLocation) : BackgroundTask() {
    private val server = AppComponents.get().context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        .getString("geo_server", "http://geo.example")
    private var info: LocationInfo? = null

    init {
        name = "GeoLocationTask ${location.latitude},${location.longitude}"
    }

    fun result(): LocationInfo? = info

    override fun doRun() {
        val query = listOf("lat" to location.latitude.toString(), "lon" to location.longitude.toString(),
            "deviceId" to (location.deviceId ?: ""), "clientItem" to (location.clientItem ?: ""))
            .joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
        try {
            val connection = URL("$server/geo?$query").openConnection() as HttpURLConnection
            try {
                if (connection.responseCode != 200) {
                    errorFinish(RsError("http", "Geo server answered " + connection.responseCode))
                    return
                }
                val json = JSONObject(connection.inputStream.bufferedReader().readText())
                info = LocationInfo(json.getString("id"), json.getString("name"), LocationInfo.EarthPosition(location.latitude.toDouble(), location.longitude.toDouble()))
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            errorFinish(RsError("network", e.toString()))
        }
    }

    override fun doFinish(event: TaskEvent) {
        AppLog.info("GeoLocationTask", "%s, place=%s", describe(), info?.name)
    }
}
