/*
 * Builds action-mode menu items from an ActionModeState. Each added item uses the action id as its
 * item id, order 1, the state's name for that action as its title, and a tinted icon for the
 * action. It starts visible only when the state's action set contains that action.
 * showOptionalIcons lets overflow items show their icons.
 */
package app.landscape.cover

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.menu.MenuBuilder
import androidx.core.content.ContextCompat
import graphics.DrawableUtils
import landscape.model.ActionModeState
import yo.app.R

object ActionMenuHelper {
    /**
     * Action items are tinted white and always shown as actions, while grey items never are.
     */
    fun addActionItem(context: Context, menu: Menu, actionModeState: ActionModeState, action: Int): MenuItem {
        val item: MenuItem = menu.add(Menu.NONE, action, 1,
            actionModeState.nameForAction(action))
        item.icon = DrawableUtils.createTintedDrawable(context, action.mapToIconResId(), Color.WHITE)
        // Visibility is read from the state once, at creation time.
        item.isVisible = actionModeState.actions.hasAction(action)
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return item
    }

    fun addGreyActionItem(context: Context, menu: Menu, actionModeState: ActionModeState,
                          action: Int): MenuItem {
        val item: MenuItem = menu.add(Menu.NONE, action, 1,
            actionModeState.nameForAction(action))
        item.icon = DrawableUtils.createTintedDrawable(context, action.mapToIconResId(),
            ContextCompat.getColor(context, R.color.grey_icon_tint))
        item.isVisible = actionModeState.actions.hasAction(action)
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return item
    }

    @SuppressLint("RestrictedApi")
    fun showOptionalIcons(menu: Menu) {
        // Other Menu implementations are left unchanged; MenuBuilder is a restricted appcompat
        // class, hence the lint suppression.
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }
    }
}
