/*
 * Over 4000 picks, WeightedPicker must never return a zero-weight entry, and weight 3 must come up
 * about three times as often as weight 1.
 */
package app.random

import org.junit.Assert.assertEquals
import org.junit.Test

class WeightedPickerTest {
    @Test
    fun picksOnlyByWeight() {
        val picker = WeightedPicker(arrayOf(0f to "never", 1f to "a", 0f to "b", 3f to "c"))
        val counts = (1..4000).groupingBy { picker.pick() }.eachCount()
        assertEquals(setOf("a", "c"), counts.keys)
        // The expected ratio is 3 / 1, and the 0.5 tolerance absorbs random spread.
        assertEquals(3.0, counts.getValue("c").toDouble() / counts.getValue("a"), 0.5)
    }
}
