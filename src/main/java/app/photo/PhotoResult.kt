package app.photo

import android.net.Uri
import yo.lib.mp.gl.landscape.model.LandscapeInfo

class PhotoResult {
    var success: Boolean = false
    var needsCopy: Boolean = false
    /**
     * LoadManifestTask sets -1 when the source uri cannot be opened.
     */
    var errorCode: Int = 0
    var info: LandscapeInfo? = null
    var uri: Uri? = null

    /**
     * Set only if uri is content uri.
     */
    var isContentUri: Boolean = false
}
