package license

import android.content.Context
import core.AppComponents

/**
 * The licence's preferences (SharedPreferences "license").
 */
object LicenseManager {
    @JvmStatic
    fun preferences() = Preferences

    object Preferences {
        fun setPhotoLandscapeMade(made: Boolean) {
            AppComponents.get().context.getSharedPreferences("license", Context.MODE_PRIVATE).edit().putBoolean("photo_landscape_made", made).apply()
        }
    }
}
