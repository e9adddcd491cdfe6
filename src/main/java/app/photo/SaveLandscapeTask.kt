/*
 * Saves a photo landscape in the background through a PhotoSaver chosen at construction. It uses a
 * file saver by default, or a document saver when ExtraParamsStore.useDocumentStorage is set,
 * which first marks the photo data local. doStart gives the default view a horizon level of 500 if
 * none is set. doRun saves, fails the task when nothing was saved, and optionally deletes the
 * source photo. doFinish records the saved path only for non-local data.
 */
package app.photo

import config.ExtraParamsStore
import app.logging.AppLog
import photo.storage.DocumentPhotoSaver
import photo.storage.FilePhotoSaver
import photo.storage.PhotoSaver
import core.AppComponents
import rs.lib.mp.RsError
import rs.lib.mp.task.BackgroundTask
import rs.lib.mp.task.TaskEvent
import java.io.File

class SaveLandscapeTask(private val photoData: PhotoData, landscapeName: String?) : BackgroundTask() {
    private var savedPath: String? = null
    private var saver:PhotoSaver
    private var compress:Boolean = false
    private var removeSource = false

    init {
        saver = FilePhotoSaver(photoData, landscapeName)
        if (ExtraParamsStore.useDocumentStorage) {
            photoData.setLocal(true)
            saver = DocumentPhotoSaver(photoData, landscapeName)
        }
        // compress is still false here, so setCompress must forward a later value to the saver
        // already chosen.
        saver.setCompress(this.compress)
    }

    /**
     * The source photo (a camera shot made for the editor) is deleted once the landscape is saved.
     */
    fun setRemoveSource(b: Boolean) {
        removeSource = b
    }

    fun setCompress(b: Boolean) {
        this.compress = b
        saver.setCompress(b)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        AppLog.info("SaveLandscapeTask", "onPostExecute: result=%s", savedPath)
        if (!isSuccess) {
            return
        }
        // Local data, which includes every document-storage save, never gets the saved path
        // recorded on its landscape info.
        if (!photoData.isLocal()) {
            photoData.landscapeInfo.setLocalPath(savedPath)
        }
    }

    override fun doStart() {
        val manifest = photoData.landscapeInfo.manifest
        val viewManifest = manifest.defaultView
        if (!viewManifest.isHorizonLevelSet) {
            viewManifest.horizonLevel = 500
        }
        super.doStart()
    }

    override fun doRun() {
        AppLog.info("SaveLandscapeTask", "doInBackground:")
        var t = System.currentTimeMillis()
        this.savedPath = saver.save()
        if (!saver.isSaved) {
            errorFinish(RsError("SaveError", "Error saving landscape"))
        } else if (removeSource) {
            // file URIs are deleted from the filesystem; any other scheme goes through the content
            // resolver.
            photoData.sourcePhotoUri?.let { uri ->
                if (uri.scheme == "file") File(uri.path!!).delete()
                else AppComponents.get().context.contentResolver.delete(uri, null, null)
            }
        }
        t = System.currentTimeMillis() - t
        AppLog.info("SaveLandscapeTask", "doInBackground: finished in %d ms", t)
    }
}
