/*
 * Checks that RemoteViewsHelper setters are recorded on RemoteViews and take effect once the views
 * are applied into a real layout.
 */
package remoteviews

import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RemoteViewsHelperTest {
    @Test
    fun appliedViewsFollowTheSetters() {
        val context = RuntimeEnvironment.getApplication()
        // The framework's simple_list_item_1 needs no app layout and contains android.R.id.text1.
        val views = RemoteViews("android", android.R.layout.simple_list_item_1)
        RemoteViewsHelper.setViewTextSizePx(views, android.R.id.text1, 30)
        RemoteViewsHelper.setViewVisible(views, android.R.id.text1, false)
        // apply inflates the layout and runs the recorded actions, so the result shows what the
        // setters did.
        val text = views.apply(context, FrameLayout(context)).findViewById<TextView>(android.R.id.text1)!!
        assertEquals(View.GONE, text.visibility)
        assertEquals(30f, text.textSize, 0.01f)
        // The size must be set in pixels, not in scaled units.
        assertEquals(TypedValue.COMPLEX_UNIT_PX, text.textSizeUnit)
    }
}
