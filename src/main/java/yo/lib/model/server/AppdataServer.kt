package yo.lib.model.server

import android.content.Context
import core.AppContext
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Where the landscapes' files and the app data come from. The hosts named in the URLs are reached
 * through the setting "file_server" (SharedPreferences "settings"), when it is set: it takes the
 * place of the URL's scheme and host.
 */
object AppdataServer {
    const val APPDATA_URL = "http://appdata.example"

    fun buildRelativePathForLandscapeResource(path: String) = "landscape/$path"

    fun resolveUrl(url: String): String {
        val server = AppContext.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getString("file_server", null) ?: return url
        return server.trimEnd('/') + url.replaceFirst(Regex("^[a-z]+://[^/]*"), "")
    }

    /**
     * Downloads the URL into the file, unless the file is there and younger than maxAgeMs.
     */
    fun fetch(url: String, file: File, maxAgeMs: Long) {
        // A fresh file means no network at all.
        if (file.isFile && System.currentTimeMillis() - file.lastModified() < maxAgeMs) return
        val connection = URL(resolveUrl(url)).openConnection() as HttpURLConnection
        try {
            if (connection.responseCode != 200) throw IOException("$url: HTTP ${connection.responseCode}")
            file.parentFile?.mkdirs()
            val part = File(file.path + ".part")
            // Written to ".part" and renamed, so that a broken download never takes the place of
            // the file.
            connection.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
            if (!part.renameTo(file)) throw IOException("Can't write $file")
        } finally {
            connection.disconnect()
        }
    }
}
