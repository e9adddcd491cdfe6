/*
 * Sends the request params as a query, parses the JSON reply into a WeatherRecord in doRun, and in
 * doFinish logs the temperature and caches the record only if the task succeeded. Temperature
 * alone is required; if it is missing or the JSON is bad, the task ends with a "json" error and
 * record stays null, so nothing is cached.
 */
package weather

import app.logging.AppLog
import net.ServerRequest
import records.WeatherRecord
import rs.lib.mp.RsError
import rs.lib.mp.task.TaskEvent
import java.net.URLEncoder

/**
 * Loads weather from the weather server (the setting "weather_server") and stores it in the
 * WeatherCache when it finishes.
 */
class WeatherRequest(private val params: WeatherRequestParams) : ServerRequest("weather_server", "/weather?" + query(params)) {
    private var record: WeatherRecord? = null

    init {
        name = "WeatherRequest ${params.locationId}/${params.request}"
    }

    override fun doRun() {
        super.doRun()
        // When super.doRun left no JSON body, parsing is skipped and doFinish finds no record to
        // cache.
        val json = json ?: return
        try {
            record = WeatherRecord(params.locationId, params.request, json.getDouble("temperature").toFloat(),
                params.providerId(), System.currentTimeMillis(),
                WeatherRecord.Wind(json.optDouble("windSpeed", 0.0).toFloat(), json.optDouble("windDirection", Double.NaN).toFloat(),
                    json.optDouble("gust", 0.0).toFloat()),
                WeatherRecord.Sky(json.optDouble("cloudCover", 0.0).toFloat(), json.optString("clouds", "clear"),
                    json.optString("precipitation", ""), json.optDouble("intensity", 0.0).toFloat()))
        } catch (e: Exception) {
            errorFinish(RsError("json", e.toString()))
        }
    }

    override fun doFinish(event: TaskEvent) {
        AppLog.info("WeatherRequest", "%s, temperature=%s", describe(), record?.temperature)
        record?.takeIf { isSuccess }?.let { WeatherCache.put(it) }
    }

    private companion object {
        /**
         * Each value is URL-encoded as UTF-8, and a null caller is sent as an empty value; for
         * example, location "a b" becomes location=a+b.
         */
        fun query(params: WeatherRequestParams) = listOf("location" to params.locationId, "request" to params.request,
            "provider" to params.providerId(), "force" to params.forceUpdate.toString(), "caller" to (params.caller ?: ""))
            .joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
    }
}
