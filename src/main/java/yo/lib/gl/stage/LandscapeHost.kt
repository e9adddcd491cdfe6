package yo.lib.gl.stage

import app.landscape.LandscapeViewModel
import rs.lib.mp.pixi.Container

/**
 * The part of the stage where the landscape is shown, under the HUD.
 */
class LandscapeHost(val context: LandscapeViewModel) : Container() {
    init {
        name = "landscapeHost"
    }
}
