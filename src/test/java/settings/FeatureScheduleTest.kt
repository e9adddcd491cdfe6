/*
 * Checks FeatureSchedule's stored reminder intervals, kept per feature key.
 */
package settings

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeatureScheduleTest {
    @Test
    fun reminderIntervalDoublesEachTime() {
        val hour = 60 * 60 * 1000L
        // Two doublings from one hour give 4 hours.
        repeat(2) { FeatureSchedule.setInterval("temperatureNotificationMissing", FeatureSchedule.getInterval("temperatureNotificationMissing") * 2) }
        assertEquals(4 * hour, FeatureSchedule.getInterval("temperatureNotificationMissing"))
        // Doubling one key leaves another key's interval, here 7 days for "sale", untouched.
        assertEquals(7 * 24 * hour, FeatureSchedule.getInterval("sale"))
    }
}
