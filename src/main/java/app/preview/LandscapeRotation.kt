package app.preview

import yo.lib.mp.gl.landscape.model.LandscapeInfo

/**
 * The rotation (degrees) that turns a landscape's photo upright.
 */
object LandscapeRotation {
    fun rotationOf(info: LandscapeInfo) = info.manifest.defaultView.rotation
}
