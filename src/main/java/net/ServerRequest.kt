package net

import android.content.Context
import core.AppComponents
import org.json.JSONObject
import rs.lib.mp.RsError
import rs.lib.mp.task.BackgroundTask
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Asks a server for the path (a POST of the body when there is one) and keeps its JSON answer; a
 * subclass may write another body and read another answer. The server's address is the setting
 * named serverSetting, such as "stations_server".
 */
open class ServerRequest(private val serverSetting: String, private val path: String, private val body: String? = null) : BackgroundTask() {
    /**
     * Read once, when the request is built. If the setting is unset, the default is built from the
     * part of serverSetting before its first '_'.
     */
    private val server = AppComponents.get().context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        .getString(serverSetting, "http://" + serverSetting.substringBefore('_') + ".example")
    var json: JSONObject? = null
        private set

    init {
        name = "ServerRequest $path"
    }

    override fun doRun() {
        try {
            val connection = URL(server + path).openConnection() as HttpURLConnection
            try {
                // Without a body the request stays a GET.
                if (body != null) {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    // The body is sent before responseCode is read, and use closes the stream.
                    connection.outputStream.use { writeBody(it) }
                }
                // Any status other than 200, including redirects, finishes with an error, and the
                // reply is not read.
                if (connection.responseCode != 200) {
                    errorFinish(RsError("http", "$serverSetting answered " + connection.responseCode))
                    return
                }
                readReply(connection)
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            // Also catches JSON parse failures from readReply, which are reported as "network"
            // errors.
            errorFinish(RsError("network", e.toString()))
        }
    }

    /**
     * doRun calls this only when body is non-null.
     */
    protected open fun writeBody(out: OutputStream) = out.write(body!!.toByteArray())

    protected open fun readReply(connection: HttpURLConnection) {
        json = JSONObject(connection.inputStream.bufferedReader().readText())
    }
}
