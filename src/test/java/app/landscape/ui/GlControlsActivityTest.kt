/*
 * Checks that a drag on the slider in GlControlsActivity's GL view sets the slider's value,
 * updates the text field and fires onDragEnd once. The renderer's surface and frame callbacks run
 * by hand first, so the stage and its named children exist before the touches. A down at x 66, two
 * moves and an up at x 166, all on row 66, must leave the value at 0.75 and the text at "0.75".
 */
package app.landscape.ui

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.gl.ui.IconTextField
import rs.lib.gl.ui.Slider

@RunWith(RobolectricTestRunner::class)
class GlControlsActivityTest {
    @Test
    fun draggingTheSliderSetsItsValueAndTheField() {
        val activity = Robolectric.buildActivity(GlControlsActivity::class.java).setup().get()
        val view = activity.glView
        // The calls go in surface order with a 320 x 400 size, and the stage is read only after
        // the first frame.
        view.renderer.onSurfaceCreated(null, null)
        view.renderer.onSurfaceChanged(null, 320, 400)
        view.renderer.onDrawFrame(null)
        var dragEnds = 0
        val slider = view.renderer.stage!!.children.first { it.name == "slider" } as Slider
        slider.onDragEnd.add { dragEnds++ }
        val time = SystemClock.uptimeMillis()
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 66f, MotionEvent.ACTION_MOVE to 116f, MotionEvent.ACTION_MOVE to 166f, MotionEvent.ACTION_UP to 166f)) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, 66f, 0))
        }
        // One more frame plus an idle main looper let the drag's result reach the value field
        // before the checks.
        view.renderer.onDrawFrame(null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0.75f, slider.value, 1e-4f)
        assertEquals(1, dragEnds)
        val field = view.renderer.stage!!.children.first { it.name == "valueField" } as IconTextField
        assertEquals("0.75", field.txt.getText())
    }
}
