package yo.lib.model.appdata

import android.content.Context
import core.AppContext

/**
 * The app data files, kept under <filesDir>/appdata. Each file's last use is noted in the
 * SharedPreferences "appdata_usage", with how long it stays fresh.
 */
class AppdataRepository {
    fun markFileUsage(path: String, expirationAgeMs: Long) {
        // Two keys per path: "<path>.used", the time in ms, and "<path>.age".
        AppContext.getContext().getSharedPreferences("appdata_usage", Context.MODE_PRIVATE).edit()
            .putLong("$path.used", System.currentTimeMillis()).putLong("$path.age", expirationAgeMs).apply()
    }

    companion object {
        /**
         * 7 * 24 * 3600 * 1000 = 604,800,000 ms.
         */
        const val LANDSCAPE_EXPIRATION_AGE_MS = 7 * 24 * 3600 * 1000L
    }
}
