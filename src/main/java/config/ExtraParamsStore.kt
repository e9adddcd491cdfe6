package config

import android.os.Bundle
import core.AppComponents

/**
 * The extra params that the editor hands back, kept to be handed on again; the storage
 * permission setting and the file provider's authority.
 */
object ExtraParamsStore {
    private var extraParams: Bundle? = null
    var skipStoragePermissionCheck = false

    fun instance() = this

    fun get(): Bundle? = extraParams

    fun extraParams(): Bundle? = extraParams

    fun saveExtraParams(params: Bundle) {
        extraParams = params
    }

    fun fileProviderAuthority(): String = AppComponents.get().context.packageName + ".fileprovider"
}
