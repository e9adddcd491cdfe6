package geo

/**
 * A position to look up, with who asks for it.
 */
class GeoLocation(val latitude: Float, val longitude: Float) {
    /**
     * Both are optional; the task sends a null one as an empty value.
     */
    var deviceId: String? = null
    var clientItem: String? = null
}
