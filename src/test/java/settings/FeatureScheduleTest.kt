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
        repeat(2) { FeatureSchedule.setDelay("temperatureNotificationMissing", FeatureSchedule.getLong("temperatureNotificationMissing") * 2) }
        assertEquals(4 * hour, FeatureSchedule.getLong("temperatureNotificationMissing"))
        assertEquals(7 * 24 * hour, FeatureSchedule.getInterval("sale"))
    }
}
