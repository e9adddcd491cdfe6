package display

import android.content.Context

object ScreenSize {
    /**
     * The screen's width and height in pixels.
     */
    @JvmStatic
    fun getSize(context: Context): IntArray = context.resources.displayMetrics.let { intArrayOf(it.widthPixels, it.heightPixels) }
}
