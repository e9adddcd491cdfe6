/*
 * Static helpers for Java callers on inflation, visibility and layout timing; setVisible maps to
 * setVisibleOrGone, so hiding frees the view's space, while setVisibleOrInvisible keeps it.
 */
package ui

import android.view.View

object ViewUtils {
    @JvmStatic
    fun layoutInflater(parent: android.view.ViewGroup): android.view.LayoutInflater = android.view.LayoutInflater.from(parent.context)

    @JvmStatic
    fun isVisible(view: View): Boolean = view.visibility == View.VISIBLE

    /**
     * Unlike isVisible, this also needs every ancestor visible and the view attached to a window.
     */
    @JvmStatic
    fun isShown(view: View): Boolean = view.isShown

    @JvmStatic
    fun setVisible(view: View, visible: Boolean) = setVisibleOrGone(view, visible)

    @JvmStatic
    fun setVisibleOrGone(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Runs fn once the view has been laid out: now if it has been, else after its next layout.
     */
    @JvmStatic
    fun runWhenLaidOut(view: View, fn: () -> Unit) {
        if (view.isLaidOut) return fn()
        view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
                // Removed before fn runs, so fn fires for one layout only.
                v.removeOnLayoutChangeListener(this)
                fn()
            }
        })
    }

    @JvmStatic
    fun setVisibleOrInvisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }
}
