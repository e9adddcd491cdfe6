/*
 * Loads the landscape manifest for a photo URI and records the outcome in a PhotoResult. doInit
 * looks up or creates the shared LandscapeInfo for the URI string. If that info has no manifest,
 * doInit adds a child ManifestFetchTask, whose doRun calls readManifest, and its finish listener
 * stores any parsed manifest before calling applyManifest. The result read through getPhotoResult
 * is complete only once applyManifest has run.
 */
package app.photo

import android.content.Context
import android.net.Uri
import debug.DebugTrace
import engine.Engine
import app.logging.AppLog
import rs.lib.mp.task.ResultTask
import rs.lib.mp.task.Task
import content.ContentStreams
import yo.lib.gl.stage.landscape.LandscapeManifestIo
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection
import yo.lib.mp.gl.landscape.model.LandscapeManifest
import java.util.zip.ZipInputStream

class LoadManifestTask (private val sourceUri: Uri): Task() {
    private var result = PhotoResult()
    private var info: LandscapeInfo? = null

    private fun getAppContext(): Context = Engine.getInstance().context

    /**
     * Returns the first zip entry whose name starts with "ywlj", parsed as JSON. It returns null
     * when no entry matches, when the stream can't be opened (result replaced, errorCode -1), or
     * when reading throws (result replaced, errorCode left 0).
     */
    private fun readManifest(): LandscapeManifest? {
        DebugTrace.check()
        val stream = getAppContext().let {
            ContentStreams.open(it, sourceUri)
        }
        if (stream == null) {
            result = PhotoResult().apply {
                success = false
                errorCode = -1
            }
            return null
        }
        val unzipper = ZipInputStream(stream)
        try {
            while (true) {
                val entry = unzipper.getNextEntry() ?: break
                val name = entry.name
                if (name.startsWith("ywlj")) {
                    return LandscapeManifestIo.loadJson(unzipper)
                }
                // Skips the rest of a non-matching entry before reading the next header.
                unzipper.closeEntry()
            }
        } catch (e: Exception) {
            AppLog.error(e)
            result = PhotoResult().apply {
                success = false
            }
            return null
        } finally {
            // Also runs after the return inside the loop, so the stream is closed only once
            // loadJson has consumed the entry.
            unzipper.close()
        }

        return null
    }

    /**
     * Success depends only on whether info now holds a manifest. The flags go into whatever result
     * currently holds; after a readManifest failure that is the replacement object, which carries
     * no info.
     */
    private fun applyManifest() {
        result.success = true
        val info = info
        if (info == null || !info.hasManifest) {
            result.success = false
            return
        }
        result.needsCopy = false
        result.isContentUri = sourceUri.scheme == "content"
    }

    fun getPhotoResult(): PhotoResult {
        return result
    }

    override fun doInit() {
        val LOG_TAG = "OpenLandscapeTask"
        AppLog.debug(LOG_TAG, "opening " + sourceUri + " ...")
        val uriString = sourceUri.toString()
        // Reuses the shared info for this URI, so a manifest loaded earlier skips the fetch;
        // otherwise a new info is created and registered.
        var info = LandscapeInfoCollection.get(uriString)
        if (info == null) {
            info = LandscapeInfo(uriString)
        }
        this.info = info
        if (LandscapeInfoCollection.get(uriString) == null) {
            LandscapeInfoCollection.put(info)
        }
        result.info = info

        // The work continues in a child task, and applyManifest runs from its finish listener even
        // when the fetch returned null.
        if (!info.hasManifest) {
            val fetchTask = ManifestFetchTask()
            fetchTask.onFinishSignal.add {
                val manifest = fetchTask.getResult()
                if (manifest != null) {
                    info.setManifest(manifest)
                }
                applyManifest()
            }
            this.add(fetchTask)
            return
        }
        applyManifest()
    }

    /**
     * Runs readManifest as a child task and exposes the parsed manifest, or null, as its result.
     */
    inner class ManifestFetchTask : ResultTask<LandscapeManifest?>() {
        private var result: LandscapeManifest? = null

        override fun getResult(): LandscapeManifest? {
            return this.result
        }

        override fun doRun() {
            result = this@LoadManifestTask.readManifest()
        }
    }
}
