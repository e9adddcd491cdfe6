package data

import android.net.Uri
import landscape.model.LandscapeItem
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import java.io.File

/**
 * Stores a landscape's info, and deletes a user's landscape file; the landscapes that the app
 * holds can't be deleted.
 */
object LandscapeInfoUpdater {
    @JvmStatic
    fun update(info: LandscapeInfo) {
        info.apply()
    }

    @JvmStatic
    fun deleteLandscape(item: LandscapeItem): Boolean {
        if (!LandscapeInfo.isLocal(item.id)) return false
        return File(checkNotNull(Uri.parse(item.id).path)).delete()
    }
}
