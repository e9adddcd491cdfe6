/*
 * Saves a photo landscape into a DocumentFile directory opened through the landscape storage.
 * save() writes the landscape into a new temp document with a timestamped name. It then moves the
 * current document aside, renames the temp document to the final name, deletes the moved-aside
 * document and points photoData.sourceUri at the result. The lazy properties open the directory,
 * create the temp document, find the current document and copy it locally on first use. Any
 * exception ends the save: in debug builds it is rethrown as an Error, and otherwise it is
 * reported.
 */
package photo.storage

import app.logging.AppLog
import files.PhotoFiles
import config.ExtraParamsStore
import androidx.documentfile.provider.DocumentFile
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipFile
import debug.DebugFlags
import diagnostics.ErrorReporter
import qd.AuthSession
import app.photo.PhotoData
import app.photo.PhotoLandscapeHelper
import source.ByteDataSource
import source.DataSource
import source.UriDataSource
import source.ZipEntrySource

class DocumentPhotoSaver(photoData: PhotoData, name: String?) :
    PhotoSaver(photoData, "DocumentStorageSaver", name) {

    private val tempDocument: DocumentFile by lazy {
        // The millisecond timestamp prefix gives each save its own temp name.
        val fileName = "${System.currentTimeMillis()}_${this.fileName}"
        // remove previous in case exists
        val previousFile = myDirectory.findFile(fileName)
        previousFile?.delete()
        // A null from createFile() becomes an IOException, which save() catches.
        myDirectory.createFile("application/yowindow", fileName)
            ?: throw IOException("Failed to create document $fileName")
    }

    private val currentDocument: DocumentFile? by lazy {
        // When photoData has a source there is no current document. Otherwise its sourceUri is
        // resolved to a name, and that name is looked up in the directory, which yields null if it
        // is missing.
        if (photoData.hasSource()) null
        else {
            val sourceFile = DocumentFile.fromSingleUri(context, photoData.sourceUri)
                ?: throw IOException("Failed to open document")
            val sourceFileName = sourceFile.name ?: throw IOException("Failed get document name")
            myDirectory.findFile(sourceFileName)
        }
    }

    /**
     * Copies the document at sourceUri into a local temp file, because ZipFile in
     * openPhotoStream() needs a real file path rather than a content URI.
     */
    private val backupFile: File by lazy {
        val fileBackup = photoLandscapeHelper.getFile(
            fileName, PhotoLandscapeHelper.STORAGE_LANDSCAPE_TEMP_FILES
        )
        val dir = fileBackup.parentFile
        dir?.mkdirs()
        // Clears any leftover copy before writing a fresh one.
        fileBackup.delete()
        FileOutputStream(fileBackup).use { fos ->
            val uri = photoData.sourceUri
            val pfd = context.contentResolver.openFileDescriptor(uri, "r")
                ?: throw IOException("Failed to open FD")
            ParcelFileDescriptor.AutoCloseInputStream(pfd).use { currentFis ->
                AppLog.debug(tag, "backupPreviousDocument: to %s", fileBackup.absolutePath)
                PhotoFiles.copy(currentFis, fos)
            }
        }
        fileBackup
    }

    private val myDirectory: DocumentFile by lazy {
        ExtraParamsStore.getLandscapeStorage().openDirectory(AuthSession.Location.MY)
            ?: throw IOException("Unable to open my directory")
    }

    private fun openPhotoStream(): DataSource {
        return if (photoData.hasSource()) UriDataSource(context, photoData.sourcePhotoUri)
        else {
            val zipFile = ZipFile(backupFile.absolutePath)
            // The photo bytes are read from the "photo.jpg" entry of the previously saved
            // landscape archive.
            val zipEntry = zipFile.getEntry("photo.jpg")
            ZipEntrySource(zipEntry, zipFile)
        }
    }

    /**
     * Recomputed on every read: the converted sourceName is preferred, with a fallback to the name
     * derived from landscapeInfo.
     */
    private val fileName: String
        get() = sourceName?.let { PhotoLandscapeHelper.toYlaFileName(it) }
            ?: PhotoLandscapeHelper.getLandscapeFileName(landscapeInfo)

    /**
     * Returns null on success and on failure alike; callers can check isSaved to see whether the
     * save succeeded.
     */
    override fun save(): String? {
        AppLog.info(tag, "save")
        try {
            AppLog.info(tag, "save: writing to %s", tempDocument.uri)
            val outputStream = context.contentResolver.openOutputStream(tempDocument.uri)
                ?: throw IOException("Failed to open OutputStream")
            outputStream.use {
                // when Photo data is not filled - reuse old file as source
                val photoStream =
                    photoData.rawData?.let { ByteDataSource(it) } ?: openPhotoStream()
                AppLog.debug(tag, "save: using photo bytes stream $photoStream")
                writePhotoData(outputStream, photoStream)
                outputStream.flush()
            }

            // This order matters. The current document is renamed first to free its name, then the
            // temp document takes that name, and only then is the old one deleted. If a rename
            // fails, the old document remains under its timestamped name.
            renameCurrentDocument()
            renameTempDocumentToCurrent()
            currentDocument?.let {
                AppLog.debug(tag, "save: removing previous file")
                it.delete()
            }
            finish()
            isSaved = true
        } catch (e: Exception) {
            AppLog.debug(tag, "save: error - ${e.message}")
            e.printStackTrace()
            val exception = RuntimeException("Error saving landscape", e)
            if (!DebugFlags.isDebug) {
                ErrorReporter.apply {
                    setExtra("photoData", photoData.toString())
                    report(exception)
                }
            }
            if (DebugFlags.isDebug) {
                throw Error(exception)
            }
        }
        return null
    }

    private fun renameCurrentDocument() {
        val currentDocument = currentDocument ?: return
        currentDocument.name?.let { docName ->
            val newName = "$docName.${System.currentTimeMillis()}"
            AppLog.debug(tag, "renameCurrentDocument: -> %s", newName)
            currentDocument.renameTo(newName)
        }
    }

    private fun renameTempDocumentToCurrent() {
        val targetName = fileName
        // move an existing doc with the same name aside and delete it
        myDirectory.findFile(targetName)?.let { existing ->
            AppLog.debug(tag, "renameTempDocumentToCurrent: $targetName file already exists")
            val backupName = "$targetName.${System.currentTimeMillis()}"
            val success = existing.renameTo(backupName)
            // check() throws IllegalStateException when a rename fails; save() catches it as a
            // failed save.
            check(success)
            check(tempDocument.renameTo(targetName))
            existing.delete()
        } ?: run { check(tempDocument.renameTo(targetName)) }
        AppLog.info(tag, "renameTempDocumentToCurrent: -> ${tempDocument.uri}")
        // Reads the temp document's URI after the rename and stores it as the new source, so a
        // later save finds this document as the current one.
        photoData.sourceUri = tempDocument.uri
    }
}
