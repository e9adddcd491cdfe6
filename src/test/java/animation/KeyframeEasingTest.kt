/*
 * Checks that interpolate holds 0.3 below 0 and 1 above 1, and runs straight between points: 0.2
 * gives 0.375, midway between 0.3 and 0.45.
 */
package animation

import org.junit.Assert.assertEquals
import org.junit.Test

class KeyframeEasingTest {
    @Test
    fun followsItsPolyline() {
        val easing = KeyframeEasing.INSTANCE
        assertEquals(0.3f, easing.interpolate(-1f), 1e-6f)
        assertEquals(0.3f, easing.interpolate(0f), 1e-6f)
        assertEquals(0.375f, easing.interpolate(0.2f), 1e-6f)
        assertEquals(0.45f, easing.interpolate(0.4f), 1e-6f)
        assertEquals(0.95f, easing.interpolate(0.8f), 1e-6f)
        assertEquals(1f, easing.interpolate(2f), 1e-6f)
    }
}
