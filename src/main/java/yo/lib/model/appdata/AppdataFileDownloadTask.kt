package yo.lib.model.appdata

import core.AppContext
import rs.lib.mp.RsError
import rs.lib.mp.task.BackgroundTask
import yo.lib.model.server.AppdataServer
import java.io.File

/**
 * Gets an app data file into <filesDir>/appdata/<path>, downloading it when it is missing or older
 * than expirationAgeMs.
 */
class AppdataFileDownloadTask(private val path: String, private val expirationAgeMs: Long) : BackgroundTask() {
    private val file = File(AppContext.getContext().filesDir, "appdata/$path")

    init {
        name = "AppdataFileDownloadTask $path"
    }

    override fun doRun() {
        try {
            // When the file is there and fresher than expirationAgeMs, nothing is downloaded.
            AppdataServer.fetch(AppdataServer.APPDATA_URL + "/" + path, file, expirationAgeMs)
        } catch (e: Exception) {
            // Any failure ends the task with a "download" error instead of throwing.
            errorFinish(RsError("download", e.toString()))
        }
    }

    fun getResultFile() = file
}
