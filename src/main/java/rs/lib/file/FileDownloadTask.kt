package rs.lib.file

import android.net.Uri
import rs.lib.mp.RsError
import rs.lib.mp.task.BackgroundTask
import yo.lib.model.server.AppdataServer
import java.io.File

/**
 * Downloads the URL into the file (a file already there is kept); localUri is the file's uri.
 */
class FileDownloadTask(private val url: String, private val file: File) : BackgroundTask() {
    val localUri: Uri = Uri.fromFile(file)

    init {
        name = "FileDownloadTask $url"
    }

    override fun doRun() {
        try {
            AppdataServer.fetch(url, file, Long.MAX_VALUE)
        } catch (e: Exception) {
            // Any failure finishes the task with the exception's text as the message.
            errorFinish(RsError("download", e.toString()))
        }
    }
}
