/*
 * Maps action-mode action constants to system menu drawables; any unlisted value gets the
 * info-details icon.
 */
package app.landscape.cover

import landscape.model.ActionModeState

/**
 * The icon of an action-mode action.
 */
fun Int.mapToIconResId(): Int = when (this) {
    ActionModeState.DELETE -> android.R.drawable.ic_menu_delete
    ActionModeState.SHARE -> android.R.drawable.ic_menu_share
    ActionModeState.EDIT -> android.R.drawable.ic_menu_edit
    else -> android.R.drawable.ic_menu_info_details
}
