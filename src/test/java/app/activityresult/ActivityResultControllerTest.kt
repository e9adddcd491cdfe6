/*
 * Tests ActivityResultController through a real activity and on its own: the route a result takes
 * back to the resultEvent listeners, the one-result lifetime of those listeners against listeners
 * registered for a request code, and the offer intent on a large screen.
 */
package app.activityresult

import android.app.Activity
import android.content.Intent
import app.landscape.ui.LandscapeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.event.EventListener

@RunWith(RobolectricTestRunner::class)
class ActivityResultControllerTest {
    @Test
    fun activityResultsReachTheController() {
        val activity = Robolectric.buildActivity(LandscapeActivity::class.java).setup().get()
        val results = ArrayList<ActivityResultController.ActivityResult?>()
        activity.activityResultController.resultEvent.add { results.add(it) }
        activity.activityResultController.startActivityForResult(activity, Intent("pick"))
        val started = shadowOf(activity).nextStartedActivityForResult
        // Results started through the controller use request code 50.
        assertEquals(50, started.requestCode)
        val data = Intent("picked")
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data)
        assertEquals(1, results.size)
        assertTrue(results[0]!!.isOk)
        assertEquals(data, results[0]!!.data)
    }

    @Test
    fun resultEventListenersHearOneResultAndCodeListenersStay() {
        val controller = ActivityResultController()
        val heard = ArrayList<String>()
        controller.resultEvent.add { heard.add("event ${it!!.resultCode}") }
        controller.registerListener(7, EventListener { heard.add("code 7 ok=${it.isOk}") })
        // A code with no listener is reported as not handled.
        assertEquals(false, controller.onActivityResult(8, Activity.RESULT_OK, null))
        controller.onActivityResult(50, Activity.RESULT_CANCELED, null)
        // Only the first of these two reaches the resultEvent listener, as event 0, the canceled
        // code; after one result it is no longer called.
        controller.onActivityResult(50, Activity.RESULT_OK, null)
        controller.onActivityResult(7, Activity.RESULT_OK, null)
        // The listener for code 7 hears both results and stays registered.
        controller.onActivityResult(7, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("event 0", "code 7 ok=true", "code 7 ok=false"), heard)
    }

    /**
     * sw600dp makes the test configuration a large screen, so the intent carries the large-screen
     * category.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    fun offerIntentFollowsTheScreenSize() {
        val intent = IntentFactory.fullVersionOfferIntent(RuntimeEnvironment.getApplication(), 2, true, false)
        assertTrue(intent.hasCategory("yo.lib.mp.ui.category.LARGE_SCREEN"))
        assertEquals(2, intent.getIntExtra("pageIndex", 0))
    }
}
