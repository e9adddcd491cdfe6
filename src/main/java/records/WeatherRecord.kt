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
) {
    interface Callback {
        fun onRecordFound(record: WeatherRecord?)
    }

    fun location(): String = locationId

    /**
     * Whether it is newer than the time after which weather is loaded again.
     */
    fun isUpdated(): Boolean = System.currentTimeMillis() - updateTime < MAX_AGE_MS

    companion object {
        const val MAX_AGE_MS = 30 * 60 * 1000L
    }
}
