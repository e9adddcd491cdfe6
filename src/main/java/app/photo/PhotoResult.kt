/*
 * Mutable outcome record filled by the photo loading task: success flag, error code, landscape
 * info, URI and related flags.
 */
package app.photo

import android.net.Uri
import yo.lib.mp.gl.landscape.model.LandscapeInfo

class PhotoResult {
    @JvmField
    var success: Boolean = false
    var needsCopy: Boolean = false
    var errorCode: Int = 0
    @JvmField
    var info: LandscapeInfo? = null
    @JvmField
    var uri: Uri? = null
    @JvmField
    var hasPhoto: Boolean = false

    /**
     * Set only if uri is content uri.
     */
    var isContentUri: Boolean = false
}
