/*
 * Shows a trial offer dialog for a locked landscape, built from its LandscapeInfo and manifest,
 * and stops this guide once the dialog closes.
 */
package app.guide

import dialog.DialogBuilder
import i18n.Strings
import rs.lib.mp.event.EventListener
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection

class LockedLandscapeOffer(host: GuideController, private val landscapeId: String, imageResId: Int) : Guide(host) {
    override fun onStart() {
        // The cast throws if the collection has no entry for landscapeId, so the id must be
        // registered before the guide starts.
        val info = LandscapeInfoCollection[landscapeId] as LandscapeInfo
        val manifest = info.manifest
        // checkNotNull throws IllegalStateException when the manifest has no name.
        val name = Strings.get(checkNotNull(manifest.name))
        val text = Strings.format("\"{0}\" landscape is a part of Full Version.", name) + " " +
                Strings.get("However, you can try it now.")
        val builder = DialogBuilder(host.mainFragment.requireActivity(), name, text, 1)
        builder.setTitle(Strings.get("Unlock landscape"))
        builder.setDescription(Strings.get("All the landscapes available in Full Version of YoWindow"))
        builder.setCancelable(false)
        builder.setIcon(manifest.drawableId)
        builder.setTrialDays(info.trialDaysCounter)
        builder.setOnUnlock {
        }
        builder.onClose().add(object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                // Skips stop() when the guide has already finished by another path.
                if (!isFinished) {
                    stop()
                }
            }
        })
        builder.show()
    }
}
