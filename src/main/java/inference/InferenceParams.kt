package inference

/**
 * Names a sky inference that the server keeps: its id.
 */
class InferenceParams(val id: String) {
    /**
     * Shows only the id: "abc" gives InferenceParams(abc).
     */
    override fun toString() = "InferenceParams($id)"
}
