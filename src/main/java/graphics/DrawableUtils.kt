/*
 * Loads a drawable and tints it. getTintedDrawable resolves a colour resource and then defers to
 * createTintedDrawable, and both return null when the drawable can't be loaded.
 */
package graphics

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

/**
 * Drawables tinted with a colour (a value, or a colour resource).
 */
object DrawableUtils {
    @JvmStatic
    fun createTintedDrawable(context: Context, drawableRes: Int, color: Int): Drawable? {
        val drawable = AppCompatResources.getDrawable(context, drawableRes) ?: return null
        // mutate() keeps the tint from changing other users of the same cached drawable.
        return DrawableCompat.wrap(drawable.mutate()).also { DrawableCompat.setTint(it, color) }
    }

    @JvmStatic
    fun getTintedDrawable(context: Context, drawableRes: Int, colorRes: Int): Drawable? =
        createTintedDrawable(context, drawableRes, ContextCompat.getColor(context, colorRes))
}
