package dispose

import inference.InferenceParams
import net.ServerRequest

/**
 * Tells the sky-inference server that a result is no longer wanted: POST /dispose?id=.
 */
class DisposeInferenceTask(params: InferenceParams) : ServerRequest("sky_server", "/dispose?id=" + params.id, "")
