package sky

import analytics.Analytics

/**
 * Counts what went wrong with the sky masks that the inference server sent.
 */
object SkyMaskMetrics {
    /**
     * One analytics event per failure, with its kind as the only parameter.
     */
    fun recordFailure(kind: String) = Analytics.logEvent("sky_mask_failure", mapOf("kind" to kind))
}
