package settings

import android.content.Context
import core.AppComponents

/**
 * The temperature in the status bar: the app's ongoing notification, on unless the setting
 * "notification_temperature" is "false".
 */
object NotificationSupport {
    fun isSupported(): Boolean = AppComponents.get().context.getSystemService(Context.NOTIFICATION_SERVICE) != null

    /**
     * Unset, or any value other than "false", counts as on.
     */
    fun isEnabled(): Boolean = AppComponents.get().context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        .getString("notification_temperature", null) != "false"
}
