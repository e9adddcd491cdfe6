package yo.lib.gl.stage.landscape.photo

import yo.lib.mp.gl.landscape.core.Landscape

/**
 * A landscape made from a photo (a .yla): its view shows the photo with its sky cut out, and the
 * sky behind.
 */
class PhotoLandscape : Landscape() {
    /**
     * The view must be set here, since the landscape's preload task is gathered from it.
     */
    override fun doInit() {
        setView(PhotoLandscapeView(this))
    }
}
