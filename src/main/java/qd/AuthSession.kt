package qd

import android.content.Context
import core.AppComponents

/**
 * The user's account session; a location names a part of the user's landscape storage. The
 * sign-in service can't be had here: this stand-in signs the user in at once (kept in the setting
 * "signed_in"), and the caller then tries again.
 */
class AuthSession {
    enum class Location { MY }

    private val settings = AppComponents.get().context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * False until signIn has been called.
     */
    fun isSignedIn() = settings.getBoolean("signed_in", false)

    /**
     * apply() updates in memory at once, so isSignedIn returns true right after.
     */
    fun signIn() = settings.edit().putBoolean("signed_in", true).apply()
}
