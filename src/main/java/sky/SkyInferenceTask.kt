package sky

import android.content.Context
import core.AppComponents
import inference.InferenceParams
import rs.lib.mp.RsError
import rs.lib.mp.task.BackgroundTask
import source.DataSource
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Asks the sky-inference server (the setting "sky_server") for the sky mask of a photo: POST /infer
 * with the photo's bytes answers a PNG whose opaque pixels are the sky, and the header
 * X-Inference-Id names the result, which the server keeps until it is disposed. Made with the
 * params of an earlier inference, the task fetches that result again (GET /infer?id=).
 */
class SkyInferenceTask private constructor(private val photoSource: DataSource?, private val params: InferenceParams?) : BackgroundTask() {
    constructor(photoSource: DataSource) : this(photoSource, null)
    constructor(params: InferenceParams) : this(null, params)

    private val server = AppComponents.get().context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        .getString("sky_server", "http://sky.example")
    private var maskBytes: ByteArray? = null
    private var result: InferenceResult? = null

    fun maskBytes() = maskBytes

    fun inferenceResult() = result

    override fun doRun() {
        try {
            val connection = URL(server + (params?.let { "/infer?id=" + it.id } ?: "/infer")).openConnection() as HttpURLConnection
            try {
                if (photoSource != null) {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    photoSource.openStream().use { photo -> connection.outputStream.use { photo.copyTo(it) } }
                }
                if (connection.responseCode != 200) {
                    errorFinish(RsError("http", "sky_server answered " + connection.responseCode))
                    return
                }
                result = InferenceResult(InferenceParams(connection.getHeaderField("X-Inference-Id")))
                maskBytes = connection.inputStream.use { it.readBytes() }
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            errorFinish(RsError("network", e.toString()))
        }
    }

    class InferenceResult(private val params: InferenceParams) {
        fun params() = params
    }
}
