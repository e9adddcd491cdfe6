/*
 * Robolectric tests of two widget helpers. collapse() must end with the view gone, its layout
 * height back at its original value, and the finish signal fired exactly once. openUri() must
 * start an ACTION_VIEW intent for the given address with FLAG_ACTIVITY_NEW_TASK set.
 */
package app.widgets

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ExpandCollapseAnimatorTest {
    @Test
    fun collapseHidesTheViewAndKeepsItsHeight() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = View(activity)
        activity.setContentView(FrameLayout(activity).apply { addView(view, FrameLayout.LayoutParams(100, 300)) })
        // Idling runs layout, so the view has its 300-pixel height before the animator reads it.
        shadowOf(Looper.getMainLooper()).idle()
        val animator = ExpandCollapseAnimator(view)
        var finished = 0
        animator.onFinishSignal.add { finished++ }
        animator.collapse()
        // 500 ms on the main looper's clock lets the collapse animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(View.GONE, view.visibility)
        assertEquals(300, view.layoutParams.height)
        assertEquals(1, finished)
    }

    @Test
    fun openUriStartsAViewerInItsOwnTask() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.openUri(Uri.parse("http://landscape.example/l/1"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("http://landscape.example/l/1", intent.dataString)
        // Only this flag is checked; other flags may also be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
