package records

/**
 * The weather of one request ("current", "forecast") for a location, as the server gave it.
 */
class WeatherRecord(
    private val locationId: String,
    val request: String,
    val temperature: Float,
    val providerId: String,
    private val updateTime: Long,
    val wind: Wind = Wind(0f, Float.NaN, 0f),
    val sky: Sky = Sky(0f, "clear", "", 0f),
) {
    /**
     * Speed and gust in m/s; direction in degrees, the way the wind blows from.
     */
    class Wind(val speed: Float, val direction: Float, val gust: Float)

    /**
     * Cloud cover 0..1 with its kind ("clear", "light", "overcast"); precipitation "rain", "snow"
     * or "" with its intensity 0..1.
     */
    class Sky(val cloudCover: Float, val clouds: String, val precipitation: String, val intensity: Float)

    interface Callback {
        fun onRecordFound(record: WeatherRecord?)
    }

    fun location(): String = locationId

    /**
     * Whether it is newer than the time after which weather is loaded again.
     */
    fun isUpdated(): Boolean = System.currentTimeMillis() - updateTime < MAX_AGE_MS

    companion object {
        /**
         * 30 minutes is 1,800,000 ms. An updateTime in the future also counts as updated.
         */
        const val MAX_AGE_MS = 30 * 60 * 1000L
    }
}
