/*
 * Checks the location menu in LocationActivity. A click on the location view opens a popup listing
 * four MenuItems in order. A click on one entry writes its title into the choice view, and
 * dismissing the menu controller clears its selection.
 */
package app.location

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.ListView
import org.robolectric.Shadows.shadowOf
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class LocationActivityTest {
    @Test
    fun thePopupOffersTheLocationsChoicesAndReportsThePickedOne() {
        val activity = Robolectric.buildActivity(LocationActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.location).performClick()
        // The popup's content is either the ListView itself or a group holding it as its first
        // child.
        val list = shadowOf(activity.application).latestPopupWindow.contentView.let { it as? ListView ?: (it as ViewGroup).getChildAt(0) as ListView }
        val items = (0 until list.adapter.count).map { list.adapter.getItem(it) as MenuItem }
        assertEquals(listOf("Change", "Delete", "Properties", "Set as Home"), items.map { it.title.toString() })
        // Position 1 is "Delete" in the list checked just above.
        list.performItemClick(null, 1, 0)
        assertEquals("Delete", activity.findViewById<TextView>(R.id.choice).text)
        activity.menuController.dismiss()
        assertNull(activity.menuController.selection.value)
    }
}
