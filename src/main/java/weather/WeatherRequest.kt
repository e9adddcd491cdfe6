package weather

import android.content.Context
import app.logging.AppLog
import core.AppComponents
import org.json.JSONObject
import records.WeatherRecord
import rs.lib.mp.RsError
import rs.lib.mp.task.BackgroundTask
import rs.lib.mp.task.TaskEvent
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Loads weather from the weather server (the setting "weather_server") and stores it in the
 * WeatherCache when it finishes.
 */
class WeatherRequest(private val params: WeatherRequestParams) : BackgroundTask() {
    private val server = AppComponents.get().context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        .getString("weather_server", "http://weather.example")
    private var record: WeatherRecord? = null

    init {
        name = "WeatherRequest ${params.locationId}/${params.request}"
    }

    override fun doRun() {
        val query = listOf("location" to params.locationId, "request" to params.request, "provider" to params.providerId(),
            "force" to params.forceUpdate.toString(), "caller" to (params.caller ?: ""))
            .joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
        try {
            val connection = URL("$server/weather?$query").openConnection() as HttpURLConnection
            try {
                if (connection.responseCode != 200) {
                    errorFinish(RsError("http", "Weather server answered " + connection.responseCode))
                    return
                }
                val json = JSONObject(connection.inputStream.bufferedReader().readText())
                record = WeatherRecord(params.locationId, params.request, json.getDouble("temperature").toFloat(),
                    params.providerId(), System.currentTimeMillis(),
                    WeatherRecord.Wind(json.optDouble("windSpeed", 0.0).toFloat(), json.optDouble("windDirection", Double.NaN).toFloat(),
                        json.optDouble("gust", 0.0).toFloat()),
                    WeatherRecord.Sky(json.optDouble("cloudCover", 0.0).toFloat(), json.optString("clouds", "clear"),
                        json.optString("precipitation", ""), json.optDouble("intensity", 0.0).toFloat()))
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            errorFinish(RsError("network", e.toString()))
        }
    }

    override fun doFinish(event: TaskEvent) {
        AppLog.info("WeatherRequest", "%s, temperature=%s", describe(), record?.temperature)
        record?.takeIf { isSuccess }?.let { WeatherCache.put(it) }
    }
}
