package license

import android.content.Context
import core.AppComponents

/**
 * The licence of the full version. Its state comes from the store, which has sold nothing here:
 * the app runs unpaid. Its preferences are kept in SharedPreferences "license".
 */
object LicenseManager {
    /**
     * Every call builds a new State, and directPurchase is always false here.
     */
    fun getState() = State(directPurchase = false)

    @JvmStatic
    fun preferences() = Preferences

    /**
     * directPurchase: the licence is bought in the app itself rather than through the store's sale.
     * The full version is not paid: the store sells nothing.
     */
    class State(private val directPurchase: Boolean) {
        fun isDirectPurchase() = directPurchase

        fun isPaid() = false
    }

    object Preferences {
        fun setPhotoLandscapeMade(made: Boolean) {
            // apply() updates the in-memory preferences at once and writes them to disk in the
            // background.
            AppComponents.get().context.getSharedPreferences("license", Context.MODE_PRIVATE).edit().putBoolean("photo_landscape_made", made).apply()
        }
    }
}
