package ui

import android.graphics.Insets
import android.view.WindowInsets

/**
 * The system bars' insets of a window, for the content to keep clear of them.
 */
object WindowInsetsUtils {
    /**
     * Left, top, right and bottom in pixels, zero where no bar overlaps.
     */
    fun toInsets(insets: WindowInsets): Insets = insets.systemWindowInsets

    /**
     * The insets as they pass on, once the content has kept clear of the system bars.
     */
    fun toWindowInsets(insets: WindowInsets): WindowInsets = insets.consumeSystemWindowInsets()
}
