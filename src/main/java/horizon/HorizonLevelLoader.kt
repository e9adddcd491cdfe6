package horizon

import androidx.fragment.app.FragmentActivity
import androidx.loader.content.Loader
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection

/**
 * Finds the horizon level of a landscape (by its id): the one its manifest holds, else the middle
 * row of its picture, which then goes into the manifest. Delivers the level, null for an unknown
 * landscape.
 */
class HorizonLevelLoader(activity: FragmentActivity?) : Loader<Any>(checkNotNull(activity)) {
    private var landscapeId: String? = null

    fun setLandscapeId(id: String) {
        landscapeId = id
    }

    override fun onStartLoading() {
        val manifest = landscapeId?.let { LandscapeInfoCollection.get(it) }?.manifest
        val view = manifest?.defaultView
        // Only a landscape with a picture height gets a missing level filled in: height 1080 gives
        // 540.
        if (view != null && !view.isHorizonLevelSet && manifest.height > 0) view.horizonLevel = manifest.height / 2
        // Delivers null when the id is unset or unknown, or the landscape has no default view.
        deliverResult(view?.horizonLevel)
    }
}
