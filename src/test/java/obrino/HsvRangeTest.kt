/*
 * Checks HsvRange and AverageColor under Robolectric with native graphics: updateRange sets minHsv
 * and maxHsv around one color, and averageColor reduces a bitmap to one color.
 */
package obrino

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HsvRangeTest {
    @Test
    fun rangeIsABoxAroundTheColorClampedToHsv() {
        val range = HsvRange(15)
        range.updateRange(Color.HSVToColor(floatArrayOf(350f, 0.5f, 0.9f)))
        // For hue 350 the box spans 330 to 360, its top capped at the end of the hue circle, and
        // the value top is capped at 1; arrays are compared within 0.2.
        assertArrayEquals(floatArrayOf(330f, 0.3f, 0.75f), range.minHsv, 0.2f)
        assertArrayEquals(floatArrayOf(360f, 0.7f, 1f), range.maxHsv, 0.2f)
    }

    @Test
    fun greyAcceptsAnyHueAndLowSaturation() {
        val range = HsvRange(15)
        range.updateRange(Color.rgb(128, 128, 128))
        // A grey has no hue, so the full 0 to 360 is accepted with only a low saturation band.
        assertArrayEquals(floatArrayOf(0f, 0f, 0.35f), range.minHsv, 0.2f)
        assertArrayEquals(floatArrayOf(360f, 0.06f, 0.65f), range.maxHsv, 0.2f)
    }

    @Test
    fun averageColorAveragesTheFirstRow() {
        val bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        bitmap.setPixel(0, 0, Color.rgb(200, 0, 100))
        bitmap.setPixel(1, 0, Color.rgb(0, 100, 50))
        bitmap.setPixel(0, 1, Color.WHITE)
        // Only row 0 counts: (200+0)/2 = 100, (0+100)/2 = 50, (100+50)/2 = 75, and the white pixel
        // in row 1 is ignored.
        assertEquals(Color.argb(255, 100, 50, 75), AverageColor.averageColor(bitmap))
    }
}
