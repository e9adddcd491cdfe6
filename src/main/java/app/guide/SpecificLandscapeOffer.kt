/*
 * Offers one landscape by id, titled with its manifest name; accepting opens it in the main
 * fragment and finishes the step.
 */
package app.guide

import i18n.Strings
import analytics.Analytics
import platform.Clock
import settings.FeatureSchedule
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection

class SpecificLandscapeOffer(host: GuideController, private val landscapeId: String, imageResId: Int) : OfferDialog(host) {
    private var featureId: String

    init {
        featureId = landscapeId
        setImageResId(imageResId)
        // Throws if landscapeId has no LandscapeInfo or its manifest has no name.
        val info = LandscapeInfoCollection[landscapeId] as LandscapeInfo
        setTitle(Strings.get(checkNotNull(info.manifest.name)))
        setSummary(Strings.get("New landscape"))
        setButtonText(Strings.get("Open"))
    }

    override fun onAccept() {
        host.mainFragment.openLandscape(landscapeId)
        markFinished()
    }

    override fun onCancel() {
        if (isStarted) {
            stop()
        }
    }

    override fun onDismissed() {
        val dialogDuration = Clock.now() - startTime
        // The offer counts only if the dialog was shown for longer than 2000 ms: opened at 10000
        // and dismissed at 11500 gives 1500, so nothing is marked or logged.
        if (dialogDuration > 2000) {
            FeatureSchedule.markOffered(featureId)
            val map = java.util.HashMap<String, String>()
            map["featureId"] = featureId
            Analytics.logEvent("new_landscape_offered", map)
        }
    }

    /**
     * featureId starts as landscapeId; changing it changes both the schedule key and the analytics
     * value.
     */
    fun setFeatureId(featureId: String) {
        this.featureId = featureId
    }

    companion object {
    }

}
