/*
 * Builds LandscapeActivity through its full lifecycle and expects a resumed MainFragment as the
 * fragment in the android.R.id.content container.
 */
package app.landscape.ui

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LandscapeActivityTest {
    @Test
    fun startShowsMainFragment() {
        val activity = Robolectric.buildActivity(LandscapeActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(android.R.id.content)
        assertTrue(fragment is MainFragment)
        assertTrue(fragment!!.isResumed)
    }
}
