package time

/**
 * Times are UTC milliseconds; a time zone is an offset in hours.
 */
object TimeUtils {
    @JvmStatic
    fun getMinute(timeMs: Long): Int = Math.floorMod(timeMs / 60_000, 60L).toInt()

    @JvmStatic
    fun applyTimeZone(timeMs: Long, timeZone: Float): Long = timeMs + (timeZone * 3_600_000L).toLong()
}
