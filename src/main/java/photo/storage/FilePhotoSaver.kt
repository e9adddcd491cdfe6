/*
 * Saves a photo landscape as a plain file in the author landscapes storage. save() first writes
 * the landscape into a temp file. It then renames the existing landscape file to a ".old" backup,
 * chooses a free manifest name if the target already exists, and moves the temp file onto the
 * target. The ".old" backup is deleted only after that move succeeds. It returns the target's
 * absolute path on success and null on any failure; in debug builds an exception is rethrown as an
 * Error instead.
 */
package photo.storage

import app.logging.AppLog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipFile
import debug.DebugFlags
import diagnostics.ErrorReporter
import app.photo.PhotoData
import app.photo.PhotoLandscapeHelper
import source.ByteDataSource
import source.DataSource
import source.UriDataSource
import source.ZipEntrySource

class FilePhotoSaver(
    photoData: PhotoData, name: String?
) : PhotoSaver(photoData, "FileStorageSaver", name) {
    /**
     * A getter rather than a cached value, so each read in save() is evaluated again after the
     * manifest may have been replaced.
     */
    private val targetFile: File
        get() {
            val originalFileName = sourceName?.let { PhotoLandscapeHelper.toYlaFileName(it) }
                ?: PhotoLandscapeHelper.getLandscapeFileName(landscapeInfo)
            return photoLandscapeHelper.getFile(
                originalFileName, PhotoLandscapeHelper.STORAGE_AUTHOR_LANDSCAPES
            )
        }

    private val tempFile: File by lazy {
        // Named from the constructor's name, unlike targetFile, which uses sourceName.
        val originalFileName = name?.let { PhotoLandscapeHelper.toYlaFileName(it) }
            ?: PhotoLandscapeHelper.getLandscapeFileName(landscapeInfo)
        val file = photoLandscapeHelper.getFile(
            originalFileName, PhotoLandscapeHelper.STORAGE_LANDSCAPE_TEMP_FILES
        )
        if (file.exists()) {
            AppLog.debug(tag, "save: removing previous temp file")
            // A leftover temp file that cannot be deleted makes check() throw, and save() treats
            // this as a failure.
            check(file.delete())
        }
        return@lazy file
    }

    private val backupFile: File? by lazy {
        // The backup sits beside the current file with ".old" appended, for example dir/a.yla
        // becomes dir/a.yla.old.
        currentFile?.let { current -> File(current.absolutePath + ".old") }
    }

    private val currentFile: File? by lazy {
        // Null when the landscape has no local path yet, as for a first save.
        landscapeInfo.localPath?.let { File(it) }
    }

    override fun save(): String? {
        AppLog.debug(tag, "save")
        try {
            val file = targetFile
            checkNotNull(file.parentFile).mkdirs()
            deleteThumbnail()
            checkNotNull(tempFile.parentFile).mkdirs()
            FileOutputStream(tempFile).use { fos ->
                // when Photo data is not filled - reuse old file as source
                val photoStream =
                    photoData.rawData?.let { ByteDataSource(it) } ?: openPhotoStream()
                AppLog.debug(tag, "save: writing to %s", tempFile.absolutePath)
                AppLog.debug(tag, "save: using photo bytes stream $photoStream")
                writePhotoData(fos, photoStream)
            }
            // If the backup fails, the save stops here and the current file stays in place; the
            // temp file is not removed.
            if (!backupCurrentFile()) return null

            // target file exists - give the landscape a free name
            if (targetFile.exists()) {
                AppLog.debug(tag, "save: file ${targetFile.name} already exists")
                val manifest = landscapeInfo.manifest
                val newManifest = manifest.copy()
                val newName = photoLandscapeHelper.findFreeFileName(
                    newManifest.name, PhotoLandscapeHelper.STORAGE_AUTHOR_LANDSCAPES
                )
                newManifest.name = newName
                landscapeInfo.manifest = newManifest
            }
            AppLog.debug(tag, "save: renaming temp file to ${targetFile.absolutePath}")
            // renameTo() reports failure by returning false rather than throwing.
            val result = tempFile.renameTo(targetFile)
            if (!result) {
                AppLog.error(tag, "save: moving temp new file to gallery FAILED!")
                return null
            }
            // Deleting the backup only after a successful move means that an earlier failure
            // leaves the previous version available as ".old".
            backupFile?.let {
                AppLog.debug(tag, "save: removing previous file")
                it.delete()
            }
            finish()
            isSaved = true
            return targetFile.absolutePath
        } catch (e: Exception) {
            AppLog.debug(tag, "save: error - %s", e.message)
            e.printStackTrace()
            if (!DebugFlags.isDebug) {
                ErrorReporter.apply {
                    setExtra("photoData", photoData.toString())
                    report(e)
                }
            }
            if (DebugFlags.isDebug) {
                throw Error(e)
            }
            return null
        }
    }

    /**
     * Returns true when there is no current file to back up, and false when the backup path is
     * missing or the rename fails.
     */
    private fun backupCurrentFile(): Boolean {
        currentFile?.let {
            val currentFile = File(it.absolutePath)
            val fileBackup = backupFile ?: return false
            AppLog.debug(tag, "backupCurrentLandscapeFile: ${fileBackup.absolutePath}")
            if (!currentFile.renameTo(fileBackup)) {
                AppLog.debug(tag, "save: Can't save old file: $targetFile")
                return false
            }
        }
        return true
    }

    private fun openPhotoStream(): DataSource {
        return if (photoData.hasSource()) UriDataSource(context, photoData.sourcePhotoUri)
        else {
            // With no source URI and no previous file there is nothing to read the photo from, so
            // an IOException is thrown.
            val oldFile = currentFile ?: throw IOException("Failed to open old file")

            val zipFile = ZipFile(oldFile.absolutePath)
            val zipEntry = zipFile.getEntry("photo.jpg")
            ZipEntrySource(zipEntry, zipFile)
        }
    }

    private fun deleteThumbnail() {
        val oldFile = currentFile
        if (oldFile != null) {
            // The thumbnail file is named after the current landscape file with a fixed suffix, so
            // it must be removed before that file is replaced.
            val fileThumb = File(
                photoLandscapeHelper.getDirectoryPath(3),
                oldFile.name + ".thumb_new2"
            )
            if (fileThumb.exists()) {
                AppLog.debug(tag, "save: deleting thumb %s", fileThumb.absolutePath)
                val result = fileThumb.delete()
                if (!result) AppLog.debug(tag, "save: Can't delete existing thumbnail!")
            }
        }
    }
}
