package yo.lib.gl.stage.landscape.photo

import app.bitmap.BitmapTransforms
import app.photo.PhotoData
import app.photo.loader.PhotoAndMaskLoadTask
import core.AppContext
import landscape.LandscapeIds
import rs.lib.file.FileDownloadTask
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.Texture
import rs.lib.mp.task.Task
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import java.io.File

/**
 * A photo landscape's view: the photo, turned by its manifest's rotation, with the sky that its
 * mask marks cut out, in the photo's pixels; the horizon is at the manifest's horizon level. The
 * photo and the mask load before the landscape shows.
 */
class PhotoLandscapeView(landscape: Landscape) : LandscapeView(landscape) {
    /**
     * Trailing slashes are trimmed from the URI, so that "a" and "a/" give the same URL. The cache
     * folder is named by the URI's cover name.
     */
    companion object {
        /**
         * Downloads the file of a remote photo landscape (<uri>/<fileName>) into the cache.
         */
        fun createFileDownloadTask(uri: String, fileName: String) = FileDownloadTask(
            "${uri.trimEnd('/')}/$fileName",
            File(AppContext.getContext().cacheDir, "landscape/${LandscapeIds.coverName(uri)}/$fileName")
        )
    }

    private var sprite: Sprite? = null

    /**
     * Both sizes are 0 until the photo has loaded.
     */
    override fun getWidth() = sprite?.width?.toInt() ?: 0

    override fun getHeight() = sprite?.height?.toInt() ?: 0

    override fun getSkyHorizonLevel() = info.manifest.defaultView.horizonLevel.toFloat()

    override fun doCreatePreloadTask(): Task {
        val task = PhotoAndMaskLoadTask(PhotoData.fromLandscapeInfo(info), 0, true)
        task.onFinishSignal.add {
            // A load with no result leaves the view with no sprite.
            val data = task.result ?: return@add
            val bitmap = BitmapTransforms.rotateWithMask(info.manifest.defaultView.rotation, data.photo, data.mask)
            // The photo and the mask are freed once the rotated bitmap is made; only that one is
            // kept.
            data.recycle()
            sprite = Sprite(Texture(bitmap)).also {
                it.name = "photo"
                container.addChild(it)
            }
        }
        return task
    }

    override fun doDispose() {
        sprite?.texture?.let {
            // The texture is released before the bitmap under it is freed.
            it.release()
            it.bitmap.recycle()
        }
    }
}
