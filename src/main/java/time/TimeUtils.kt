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

    fun getLocalNow(timeZoneMinutes: Int) = System.currentTimeMillis() + timeZoneMinutes * 60000L

    /**
     * The local midnight that starts the day of the local time.
     */
    fun getLocalDate(local: Long) = Math.floorDiv(local, DAY_MS) * DAY_MS

    fun localToUtc(local: Long, timeZoneMinutes: Int) = local - timeZoneMinutes * 60000L

    fun formatDateTime(local: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(local)

    /**
     * 0 for Sunday to 6 for Saturday; 1 January 1970 was a Thursday.
     */
    fun getDayOfWeek(local: Long) = Math.floorMod(Math.floorDiv(local, DAY_MS) + 4, 7L).toInt()
}
