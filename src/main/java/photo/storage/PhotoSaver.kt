package photo.storage

import android.content.Context
import android.graphics.Bitmap
import app.photo.PhotoData
import app.photo.PhotoLandscapeHelper
import core.AppComponents
import source.DataSource
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import java.io.File
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Saves a photo landscape as a .yla: a zip of the photo (photo.jpg, stored as it is unless
 * compressed), its sky mask (mask.png) and its manifest (JSON, in the entry that LoadManifestTask
 * looks for). isSaved tells whether save() succeeded.
 */
abstract class PhotoSaver(protected val photoData: PhotoData, val tag: String, val sourceName: String?) {
    val context: Context = AppComponents.get().context
    val landscapeInfo: LandscapeInfo
        get() = photoData.landscapeInfo
    val photoLandscapeHelper = PhotoLandscapeHelper(context)
    var isSaved = false
    private var compress = false

    /**
     * Writes the .yla where it belongs; the path written, if the storage has one.
     */
    abstract fun save(): String?

    fun setCompress(b: Boolean) {
        compress = b
    }

    fun writePhotoData(out: OutputStream, photo: DataSource) {
        // use closes the zip, and with it out.
        ZipOutputStream(out).use { zip ->
            val photoEntry = ZipEntry("photo.jpg")
            // A STORED entry needs its size and CRC set before putNextEntry, which
            // configurePhotoBlobZipEntry is called to provide.
            if (!compress) {
                photoEntry.method = ZipEntry.STORED
                photoLandscapeHelper.configurePhotoBlobZipEntry(photo, photoEntry)
            }
            zip.putNextEntry(photoEntry)
            photoLandscapeHelper.writePhotoBlob(zip, photo)
            // putNextEntry closes the previous entry.
            zip.putNextEntry(ZipEntry("mask.png"))
            // Throws when there is no mask, after the photo entry has been written. PNG is
            // lossless, so 100 has no effect on it.
            checkNotNull(photoData.mask) { "No mask" }.compress(Bitmap.CompressFormat.PNG, 100, zip)
            // The entry name must match the one LoadManifestTask reads.
            zip.putNextEntry(ZipEntry("ywlj"))
            zip.write(landscapeInfo.manifest.serializeToString().toByteArray())
            zip.closeEntry()
        }
    }

    /**
     * Removes what the save left in the temp folder.
     */
    fun finish() {
        // Deletes the whole temp directory, not only the files this save wrote.
        File(photoLandscapeHelper.getDirectoryPath(PhotoLandscapeHelper.STORAGE_LANDSCAPE_TEMP_FILES)).deleteRecursively()
    }
}
