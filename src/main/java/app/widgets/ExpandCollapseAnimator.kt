/*
 * Animates one view, held through a weak reference, with four effects. collapse shrinks its height
 * to 0, hides it, then restores the height; expand slides it down from one height above; fadeIn
 * and fadeOut switch its visibility around fade animations. Each effect dispatches onFinishSignal
 * when it completes, and fadeIn also dispatches onShowSignal once the view is shown. The animating
 * flag is set only by the fades and cleared when a fade ends, so isAnimating reports fades only.
 * The animating methods do nothing once the view has been collected.
 */
package app.widgets

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import core.R
import app.logging.AppLog
import rs.lib.mp.event.ObservableValue
import java.lang.ref.WeakReference

class ExpandCollapseAnimator(view: View) {
    /**
     * After hiding the view, restores its original height so later layouts and animations see the
     * full size again.
     */
    private class CollapseAnimatorListener(
        private val view: View,
        private val height: Int,
        private val animator: ExpandCollapseAnimator
    ) : Animator.AnimatorListener {
        override fun onAnimationEnd(animation: Animator) {
            view.visibility = View.GONE
            val params = view.layoutParams
            params.height = height
            view.layoutParams = params
            animator.onFinishSignal.dispatch(null)
        }

        override fun onAnimationStart(animation: Animator) {
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationRepeat(animation: Animator) {
        }
    }

    private var viewRef: WeakReference<View>
    /**
     * Used purely as events: dispatch(null) is sent, and the initial false value is never read
     * here.
     */
    val onFinishSignal = ObservableValue<Any?>(false)
    val onShowSignal = ObservableValue<Any?>(false)
    private var animating = false
    /**
     * Values are in milliseconds. slideDuration can be changed with setSlideDuration, while
     * fadeDuration stays 200.
     */
    private var slideDuration = 300L
    private var fadeDuration = 200L

    fun isAnimating(): Boolean {
        return animating
    }

    init {
        viewRef = WeakReference<View>(view)
    }

    /**
     * ValueAnimator.ofInt delivers Int values, so the cast holds. Reassigning layoutParams makes
     * each frame's height take effect.
     */
    private fun updateHeight(view: View, valueAnimator: ValueAnimator) {
        val value = valueAnimator.animatedValue as Int
        var layoutParams = view.layoutParams
        layoutParams.height = value
        view.layoutParams = layoutParams
    }

    private fun slideIn(v: View) {
        val height: Int = v.height
        // A view that isn't laid out yet has height 0, so nothing slides and no finish signal is
        // sent.
        if (height == 0) {
            AppLog.warning("AnimationHelper::", "expandView. Nothing to expand. Height is zero for %s", v)
            return
        }
        // Starts drawn one full height above its place, e.g. -300 px for a 300 px view, and moves
        // down to 0.
        val slide: TranslateAnimation = TranslateAnimation(0f, 0f, -height.toFloat(), 0f)
        slide.duration = slideDuration
        slide.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                onFinishSignal.dispatch(null)
            }

            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
        v.startAnimation(slide)
    }

    fun collapse() {
        val v: View = viewRef.get() ?: return
        val initialHeight: Int = v.height
        // Animates from the current height to 0 over 200 ms; CollapseAnimatorListener then sets
        // GONE and puts initialHeight back.
        val anim = ValueAnimator.ofInt(initialHeight, 0)
        anim.addUpdateListener(ValueAnimator.AnimatorUpdateListener { valueAnimator -> updateHeight(v, valueAnimator) })
        anim.addListener(CollapseAnimatorListener(v, initialHeight, this))
        anim.duration = 200
        anim.start()
    }

    fun expand() {
        val v: View? = viewRef.get()
        if (v != null) {
            slideIn(v)
        }
    }

    fun fadeIn() {
        val v: View = viewRef.get() ?: return
        val fade: Animation = AnimationUtils.loadAnimation(v.context, R.anim.fade_in)
        fade.duration = fadeDuration
        fade.interpolator = LinearInterpolator()
        fade.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                animating = false
                onFinishSignal.dispatch(null)
            }

            // Shows the view and sends onShowSignal only if animating is still set when the fade
            // actually begins.
            override fun onAnimationStart(animation: Animation) {
                if (!isAnimating()) {
                    return
                }
                v.visibility = View.VISIBLE
                onShowSignal.dispatch(null)
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
        // INVISIBLE keeps the view's layout space but doesn't draw it until the fade starts.
        v.visibility = View.INVISIBLE
        animating = true
        v.startAnimation(fade)
    }

    fun fadeOut() {
        val v: View = viewRef.get() ?: return
        val fade: Animation = AnimationUtils.loadAnimation(v.context, R.anim.fade_out)
        fade.duration = fadeDuration
        fade.interpolator = LinearInterpolator()
        fade.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                // Hides the view and signals only if animating is still set when this fade ends.
                if (!isAnimating()) {
                    return
                }
                animating = false
                // INVISIBLE rather than GONE, so the faded view keeps its layout space.
                v.visibility = View.INVISIBLE
                onFinishSignal.dispatch(null)
            }

            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
        animating = true
        v.startAnimation(fade)
    }

    fun setSlideDuration(duration: Long) {
        slideDuration = duration
    }

    companion object {
        /**
         * Fades any view out over 500 ms and then sets it GONE, without touching any instance's
         * flag or signals.
         */
        @JvmStatic
        fun fadeOutAndHide(view: View) {
            val context: Context = view.context
            val fade: Animation = AnimationUtils.loadAnimation(context, R.anim.fade_out)
            fade.duration = 500
            fade.interpolator = LinearInterpolator()
            fade.setAnimationListener(HideOnAnimationEnd(view))
            view.startAnimation(fade)
        }

        private class HideOnAnimationEnd(private val view: View) : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                view.visibility = View.GONE
            }

            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        }
    }
}
