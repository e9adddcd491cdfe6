/*
 * Asks the name server with a blocking HTTP GET on each call, so calls belong off the main thread.
 * The server's base address is read once, from the "settings" preferences, when the checker is
 * built.
 */
package app.eraser

import android.content.Context
import core.AppComponents
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * A name counts as taken when the name server (the setting "name_server") holds it: GET
 * /names?name=<name> answers {"taken": true|false}.
 */
class RemoteNameChecker : NameChecker {
    private val server = AppComponents.get().context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        .getString("name_server", "http://names.example")

    override fun isNameTaken(landscapeName: String): Boolean {
        val connection = URL(server + "/names?name=" + URLEncoder.encode(landscapeName, "UTF-8")).openConnection() as HttpURLConnection
        try {
            // Any answer other than 200 throws IOException rather than counting the name as free
            // or taken.
            if (connection.responseCode != 200) throw IOException("name_server answered " + connection.responseCode)
            // A body without a boolean "taken" makes getBoolean throw JSONException.
            return JSONObject(connection.inputStream.bufferedReader().readText()).getBoolean("taken")
        } finally {
            // The connection is disconnected on success and on each throw.
            connection.disconnect()
        }
    }
}
