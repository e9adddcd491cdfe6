/*
 * Shows a popup menu of up to four location actions anchored to a view, and reports the chosen
 * action as an index from 0 to 3 through the selection observable. show builds the menu, hides
 * each item whose index is not in itemIds, and opens it through a MenuPopupHelper so that icons
 * are drawn. A click maps the menu id back to that index. Dismissal, whether by the user or
 * through dismiss(), runs onDismissed, which clears the selection and the internal state before
 * firing dismissSignal.
 */
package app.location.menu

import android.annotation.SuppressLint
import android.app.Activity
import android.view.MenuItem
import android.view.View
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import i18n.Strings
import rs.lib.mp.event.ObservableValue
import app.logging.AppLog
import rs.lib.mp.event.Signal
import androidx.appcompat.content.res.AppCompatResources
import appres.MenuIcons
import appres.MenuIds
import appres.MenuResources

class LocationMenuController {

    val dismissSignal = Signal<Any>()

    @JvmField
    val selection = ObservableValue<Int>()
    private var popupMenu: MenuPopupHelper? = null

    private var shown: Boolean = false

    /**
     * The index order here matches the getItem positions and the itemIds values that show uses.
     * Any other id throws.
     */
    private fun mapItemIdToIndex(itemId: Int): Int {
        return when (itemId) {
            MenuIds.CHANGE -> 0
            MenuIds.DELETE -> 1
            MenuIds.PROPERTIES -> 2
            MenuIds.SET_AS_HOME -> 3
            else -> {
                throw IllegalArgumentException("Invalid arg $itemId")
            }
        }
    }

    private fun onMenuItemClick(item: MenuItem): Boolean {
        val index: Int = mapItemIdToIndex(item.itemId)
        selection.value = index
        return true
    }

    private fun onDismissed() {
        AppLog.info("LocationMenuController", "onDismiss")
        // State is cleared before the signal is dispatched, so a dismissSignal listener can call
        // show again without hitting its guards.
        selection.clear()
        shown = false
        popupMenu = null
        dismissSignal.dispatch()
    }

    @SuppressLint("RestrictedApi")
    fun dismiss() {
        popupMenu?.dismiss()
    }

    fun clearSelection() {
        selection.clear()
    }

    @SuppressLint("RestrictedApi")
    fun show(activity: Activity, anchor: View, itemIds: List<Int>) {
        // A call while a popup is open is silently ignored. If shown is set but no helper exists,
        // the state is inconsistent and the call throws.
        if (popupMenu != null) {
            return
        }
        if (shown) {
            throw IllegalStateException("Already shown")
        }

        val popup = PopupMenu(activity, anchor)
        popup.inflate(MenuResources.LOCATION_MENU)

        val menu = popup.menu
        // The inflated resource must hold these four items in this order. For example, itemIds [0,
        // 2] leaves only Change and Properties visible.
        menu.getItem(0).run {
            title = Strings.get("Change")
            isVisible = itemIds.contains(0)
            icon = AppCompatResources.getDrawable(activity, MenuIcons.CHANGE)
        }
        menu.getItem(1).run {
            title = Strings.get("Delete")
            isVisible = itemIds.contains(1)
            icon = AppCompatResources.getDrawable(activity, MenuIcons.DELETE)
        }
        menu.getItem(2).run {
            title = Strings.get("Properties")
            isVisible = itemIds.contains(2)
            icon = AppCompatResources.getDrawable(activity, MenuIcons.PROPERTIES)
        }
        menu.getItem(3).run {
            title = Strings.get("Set as Home")
            isVisible = itemIds.contains(3)
            icon = AppCompatResources.getDrawable(activity, MenuIcons.SET_AS_HOME)
        }

        popup.setOnMenuItemClickListener { item -> onMenuItemClick(item) }

        // The helper wraps the same menu so forced icons appear, while the click listener stays on
        // the PopupMenu that owns the menu.
        val helper = MenuPopupHelper(activity, menu as MenuBuilder, anchor)
        helper.setForceShowIcon(true)
        helper.setOnDismissListener { onDismissed() }
        helper.show()
        this.popupMenu = helper
        shown = true
    }
}
