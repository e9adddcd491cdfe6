/*
 * Tints a progress bar's indeterminate animation with a color resource, resolved against the bar's
 * own context.
 */
package ui

import android.content.res.ColorStateList
import android.widget.ProgressBar
import androidx.core.content.ContextCompat

object ProgressStyler {
    @JvmStatic
    fun setColor(progressBar: ProgressBar, colorRes: Int) {
        progressBar.indeterminateTintList = ColorStateList.valueOf(ContextCompat.getColor(progressBar.context, colorRes))
    }
}
