package app.preview

import android.graphics.Bitmap
import app.photo.PhotoData
import app.photo.loader.PhotoAndMaskLoadTask
import rs.lib.mp.task.Task
import yo.lib.mp.gl.landscape.model.LandscapeInfo

/**
 * Loads a saved landscape's photo and mask in full size.
 */
class FullSizePhotoTask(view: LandscapeInfo.ViewInfo) : Task() {
    var photo: Bitmap? = null
    var mask: Bitmap? = null

    init {
        val load = PhotoAndMaskLoadTask(PhotoData.fromLandscapeInfo(view.landscapeInfo), 0, true)
        load.onFinishSignal.add {
            photo = load.result?.photo
            mask = load.result?.mask
        }
        add(load)
    }
}
