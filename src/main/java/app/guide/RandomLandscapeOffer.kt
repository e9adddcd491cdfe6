/*
 * Offers the random landscape: accepting starts a LandscapeDiscoveryGuide for "#random", and this
 * step stops when that guide finishes, while every dialog close records the offer and logs an
 * analytics event.
 */
package app.guide

import i18n.Strings
import analytics.Analytics
import rs.lib.mp.event.EventListener
import settings.FeatureSchedule
import yo.app.R

class RandomLandscapeOffer(host: GuideController) : OfferDialog(host) {
    init {
        setTitle(Strings.get("Random landscape"))
        setSummary(Strings.get("New landscape every day"))
        setImageResId(R.drawable.new_york_no_ads)
    }

    override fun onAccept() {
        val guide = LandscapeDiscoveryGuide(host)
        guide.galleryAndCameraDiscovery = true
        guide.title = Strings.get("Random landscape")
        guide.landscapeId = "#random"
        guide.scrollToMiddle = true
        guide.finishSignal.add(object : EventListener<Guide> {
            override fun onEvent(value: Guide) {
                stop()
            }
        })
        guide.start()
    }

    override fun onCancel() {
        // Cancelling stops the step only if it is still started.
        if (!isStarted) {
            return
        }
        stop()
    }

    override fun onDismissed() {
        // Also runs after accept, because accepting dismisses the dialog.
        FeatureSchedule.setRandomOffered(true)
        Analytics.logEvent("new_random_landscape_offered")
    }
}
