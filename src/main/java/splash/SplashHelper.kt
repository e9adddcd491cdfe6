package splash

import android.view.View

/**
 * Hides a splash view that covers a screen while it loads: it fades out, then is gone.
 */
class SplashHelper {
    fun hide(view: View) {
        // Set to GONE only after the fade, so the view covers the screen until then.
        view.animate().alpha(0f).withEndAction { view.visibility = View.GONE }
    }

    companion object {
        val instance = SplashHelper()
    }
}
