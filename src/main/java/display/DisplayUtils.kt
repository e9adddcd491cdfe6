package display

import android.view.View

/**
 * Android view metrics. In right-to-left layouts x runs the other way, so offsets are subtracted.
 */
object DisplayUtils {
    @JvmStatic
    fun dpToPx(context: android.content.Context, dp: Int): Int = Math.round(dp * context.resources.displayMetrics.density)

    @JvmStatic
    fun isRtl(view: View): Boolean = view.layoutDirection == View.LAYOUT_DIRECTION_RTL

    @JvmStatic
    fun signedSum(rtl: Boolean, vararg values: Int): Int = values.sum() * if (rtl) -1 else 1

    @JvmStatic
    fun endOf(rtl: Boolean, start: Float, width: Int): Float = if (rtl) start - width else start + width
}
