package config

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.documentfile.provider.DocumentFile
import core.AppComponents
import qd.AuthSession
import java.io.File

/**
 * The storage and account settings (SharedPreferences "settings"): document_storage (landscapes
 * are saved as documents in landscape_storage, a document tree uri or a file:// folder) and
 * auth_enabled (landscape names are checked with the name server); the extra params that the
 * editor hands back, kept to be handed on again; the storage permission setting and the file
 * provider's authority.
 */
object ExtraParamsStore {
    private val context: Context
        get() = AppComponents.get().context

    private val settings
        get() = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    private var extraParams: Bundle? = null
    var skipStoragePermissionCheck = false

    val useDocumentStorage: Boolean
        get() = settings.getBoolean("document_storage", false)

    val isAuthEnabled: Boolean
        get() = settings.getBoolean("auth_enabled", false)

    fun authSession() = AuthSession()

    fun getLandscapeStorage() = LandscapeStorage(settings.getString("landscape_storage", null)?.let { Uri.parse(it) })

    fun extraParams(): Bundle? = extraParams

    fun saveExtraParams(params: Bundle) {
        extraParams = params
    }

    fun fileProviderAuthority(): String = context.packageName + ".fileprovider"

    class LandscapeStorage(private val uri: Uri?) {
        /**
         * The location's folder in the storage, made when missing; null without a storage.
         */
        fun openDirectory(location: AuthSession.Location): DocumentFile? {
            val uri = uri ?: return null
            val root = (if (uri.scheme == "file") DocumentFile.fromFile(File(uri.path!!)) else DocumentFile.fromTreeUri(context, uri)) ?: return null
            return root.findFile(location.name) ?: root.createDirectory(location.name)
        }
    }
}
