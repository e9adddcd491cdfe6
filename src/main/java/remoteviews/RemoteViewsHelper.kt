/*
 * Static helpers that set properties on the views inside a RemoteViews by naming the view method
 * to call, with API-level branches for alpha and text size. Each call only records the action,
 * which runs when the RemoteViews is applied to the real views.
 */
package remoteviews

import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

object RemoteViewsHelper {
    @JvmStatic
    fun setViewAlpha(rv: RemoteViews, viewId: Int, alpha: Int) {
        // setInt(viewId, "setAlpha", alpha) works only on API 15-
        // Below Jelly Bean the view alpha is set directly; from Jelly Bean on the image alpha is
        // set instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            rv.setInt(viewId, "setAlpha", alpha)
        }
        else {
            rv.setInt(viewId, "setImageAlpha", alpha)
        }
    }

    @JvmStatic
    fun setViewBackgroundColor(rv: RemoteViews, viewId: Int, color: Int) {
        setViewInt(rv, viewId, "setBackgroundColor", color)
    }

    @JvmStatic
    fun setViewBackgroundResource(rv: RemoteViews, viewId: Int, resId: Int) {
        setViewInt(rv, viewId, "setBackgroundResource", resId)
    }

    @JvmStatic
    fun setViewColorFilter(rv: RemoteViews, viewId: Int, color: Int) {
        setViewInt(rv, viewId, "setColorFilter", color)
    }

    @JvmStatic
    private  fun setViewInt(views: RemoteViews, viewId: Int, methodName: String?, value: Int) {
        views.setInt(viewId, methodName, value)
    }

    @JvmStatic
    fun setViewTextSizePx(rv: RemoteViews, viewId: Int, size: Int) {
        // On API 15 and lower the text size is left unchanged, because the check requires a
        // version above ICE_CREAM_SANDWICH_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            rv.setTextViewTextSize(
                viewId, TypedValue.COMPLEX_UNIT_PX,
                size.toFloat()
            )
        }
    }

    @JvmStatic
    fun setViewTextSizeDip(rv: RemoteViews, viewId: Int, size: Int) {
        // Same version rule as setViewTextSizePx(), but the size is interpreted in
        // density-independent pixels.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            rv.setTextViewTextSize(
                viewId, TypedValue.COMPLEX_UNIT_DIP,
                size.toFloat()
            )
        }
    }

    @JvmStatic
    fun setViewVisible(remoteViews: RemoteViews, viewId: Int, visible: Boolean) {
        // Hiding uses GONE rather than INVISIBLE, so a hidden view also gives up its layout space.
        remoteViews.setViewVisibility(viewId, if (visible) View.VISIBLE else View.GONE)
    }
}
