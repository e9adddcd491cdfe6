package app.photo.loader

import android.graphics.Bitmap
import app.photo.BitmapBackupManager
import app.photo.PhotoData
import app.photo.PhotoLandscapeHelper
import core.AppComponents
import java.io.IOException
import app.logging.AppLog
import rs.lib.mp.RsError
import rs.lib.mp.pixi.Size
import rs.lib.mp.task.ResultTask

class PhotoAndMaskLoadTask(private val photoData: PhotoData, private val targetSize: Int, private val requireMask: Boolean) :
    ResultTask<PhotoData?>() {
    private var result: PhotoData? = null
    override fun getResult(): PhotoData? {
        return result
    }

    override fun doRun() {
        AppLog.info("PhotoAndMaskLoadTask", "loadInBackground: isBackedUp=%b", photoData.isBackedUp)
        val context = AppComponents.get().context
        val loader = PhotoLandscapeHelper(context)
        var mask: Bitmap? = null
        var loaded: PhotoData? = null
        var success = false
        try {
            val copy = PhotoData(photoData)
            // The backup is used only when both bitmaps are gone; isBackedUp is cleared on both
            // objects first so the backup is restored at most once, even if this attempt then
            // fails.
            if (photoData.photo == null && photoData.mask == null && photoData.isBackedUp) {
                // Neither photo nor mask is present, so the mask comes from the backup
                photoData.isBackedUp = false
                copy.isBackedUp = false
                AppLog.info("PhotoAndMaskLoadTask", "loadInBackground: restoring mask from backup ...")
                mask = BitmapBackupManager.getInstance(context).restore("mask")
                if (mask == null) {
                    AppLog.warning("PhotoAndMaskLoadTask", "loadInBackground: problem restoring mask!!!")
                    errorFinishThreadSafe(RsError("PHOTO_LOAD_ERROR", "Error"))
                    return
                }
                val maxSize = Size()
                maxSize.width = mask.width
                maxSize.height = mask.height
                loader.setTargetSize(maxSize)
                // Target size is taken from the restored mask so the photo loads at the mask's
                // dimensions.
                loader.setMemoryFactor(6)
                AppLog.info("PhotoAndMaskLoadTask", "loadInBackground: restoring mask from backup ok")
            } else {
                // Keep the current mask aside while the photo data is released
                mask = copy.mask
                // The mask is detached before recycling so recycle() frees only the photo while
                // the mask is kept for reuse.
                photoData.mask = null
                copy.mask = null
                photoData.recycle()
                copy.recycle()
            }
            AppLog.debug("PhotoAndMaskLoadTask", "loadInBackground: invoking GC ...")
            // Memory is requested back before decoding the photo, since both bitmaps coexist here
            // and OutOfMemoryError is a handled outcome.
            Runtime.getRuntime().gc()
            AppLog.info("PhotoAndMaskLoadTask", "loadInBackground: loading photoData ...")
            val loadedData = loader.loadPhotoOrLandscape(copy)
            // With a nonzero targetSize and a source, a copy scaled to the photo replaces the mask
            // and the original is freed; otherwise the kept mask is attached directly, replacing any mask
            // the loader produced.
            if (targetSize != 0 && loadedData.photo != null && mask != null && loadedData.hasSource()) {
                loadedData.mask = Bitmap.createScaledBitmap(mask, loadedData.photo!!.width, loadedData.photo!!.height, true)
                mask.recycle()
            } else if (loadedData.photo != null && mask != null) {
                loadedData.mask?.recycle()
                loadedData.mask = mask
            }
            // Success needs a photo, and also a mask when requireMask is set; a failed run leaves
            // result null and finishes with PHOTO_LOAD_ERROR.
            success = loadedData.photo != null && !(requireMask && loadedData.mask == null)
            loaded = loadedData
        } catch (e: IOException) {
            AppLog.warning("PhotoAndMaskLoadTask", "loadInBackground: error %s", e.toString())
            AppLog.error(e)
            mask?.recycle()
        } catch (e: OutOfMemoryError) {
            AppLog.warning("PhotoAndMaskLoadTask", "loadInBackground: error %s", e.toString())
            e.printStackTrace()
            mask?.recycle()
        }
        AppLog.info("PhotoAndMaskLoadTask", "loadInBackground: success=%b", success)
        if (success) {
            result = loaded
        } else {
            errorFinishThreadSafe(RsError("PHOTO_LOAD_ERROR", "Error"))
        }
    }

}
