package sky

import inference.InferenceParams
import net.ServerRequest
import source.DataSource
import java.io.OutputStream
import java.net.HttpURLConnection

/**
 * Asks the sky-inference server (the setting "sky_server") for the sky mask of a photo: POST /infer
 * with the photo's bytes answers a PNG whose opaque pixels are the sky, and the header
 * X-Inference-Id names the result, which the server keeps until it is disposed. Made with the
 * params of an earlier inference, the task fetches that result again (GET /infer?id=).
 */
class SkyInferenceTask private constructor(private val photoSource: DataSource?, params: InferenceParams?) :
    ServerRequest("sky_server", params?.let { "/infer?id=" + it.id } ?: "/infer", photoSource?.let { "" }) {
    // A new inference: the photo's bytes are sent as the body.
    constructor(photoSource: DataSource) : this(photoSource, null)
    // A fetch of an earlier result: there is no body, and the id is in the path.
    constructor(params: InferenceParams) : this(null, params)

    private var maskBytes: ByteArray? = null
    private var result: InferenceResult? = null

    fun maskBytes() = maskBytes

    fun inferenceResult() = result

    override fun writeBody(out: OutputStream) {
        // Reached with a photo source; the params constructor has none.
        photoSource!!.openStream().use { it.copyTo(out) }
    }

    override fun readReply(connection: HttpURLConnection) {
        // The id from the header is kept in the result's params for a later fetch.
        result = InferenceResult(InferenceParams(connection.getHeaderField("X-Inference-Id")))
        // The whole PNG is held in memory.
        maskBytes = connection.inputStream.use { it.readBytes() }
    }

    class InferenceResult(private val params: InferenceParams) {
        fun params() = params
    }
}
