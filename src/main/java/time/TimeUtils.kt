package time

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Local times are milliseconds counted as if the local wall clock were UTC: local = utc + the
 * time zone's minutes.
 */
object TimeUtils {
    private const val DAY_MS = 86400000L
    const val UNDEFINED = -1L

    fun isUndefined(time: Long) = time == UNDEFINED

    /**
     * A date as "yyyy-MM-dd" (a local day, in ms), or UNDEFINED.
     */
    fun parseDate(text: String?): Long = parse(text, "yyyy-MM-dd")

    /**
     * A time of day as "HH:mm" (ms since midnight), or UNDEFINED.
     */
    fun parseTime(text: String?): Long = parse(text, "HH:mm")

    private fun parse(text: String?, pattern: String): Long {
        if (text == null) return UNDEFINED
        val format = SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // Text that doesn't parse gives UNDEFINED rather than an exception.
        return runCatching { format.parse(text)!!.time }.getOrDefault(UNDEFINED)
    }

    /**
     * With zone 180, this adds 10,800,000 ms.
     */
    fun getLocalNow(timeZoneMinutes: Int) = System.currentTimeMillis() + timeZoneMinutes * 60000L

    /**
     * The local midnight that starts the day of the local time.
     */
    fun getLocalDate(local: Long) = local.floorDiv(DAY_MS) * DAY_MS

    /**
     * Undoes getLocalNow's shift: 12:00 local at zone 120 is 10:00 UTC.
     */
    fun localToUtc(local: Long, timeZoneMinutes: Int) = local - timeZoneMinutes * 60000L

    fun formatDateTime(local: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(local)

    /**
     * 0 for Sunday to 6 for Saturday; 1 January 1970 was a Thursday.
     */
    fun getDayOfWeek(local: Long) = (local.floorDiv(DAY_MS) + 4).mod(7L).toInt()

    /**
     * A time zone's offset (minutes) in hours.
     */
    fun getTimeZoneOffset(timeZoneMinutes: Int) = timeZoneMinutes / 60f

    /**
     * 1.5 hours gives 5,400,000 ms.
     */
    fun offsetToMillis(hours: Float) = (hours * 3600000).toLong()

    @JvmStatic
    fun getMinute(timeMs: Long): Int = (timeMs / 60_000).mod(60L).toInt()

    /**
     * The time in a time zone given as an offset in hours.
     */
    @JvmStatic
    fun applyTimeZone(timeMs: Long, timeZone: Float): Long = timeMs + (timeZone * 3_600_000L).toLong()
}
