package yo.lib.gl.ui.timeBar

import build.BuildFlags
import rs.lib.gl.ui.UiControl
import rs.lib.mp.pixi.ColorBox

/**
 * The bar along the bottom of the HUD on tablets, under the time line.
 */
class TimeBar : UiControl() {
    private val box = ColorBox().apply {
        color = 0x000000
        alpha = 0.35f
    }

    init {
        name = "time-bar"
        // Only tablet builds show the bar.
        isVisible = BuildFlags.isTablet
        addChild(box)
    }

    override fun doLayout() {
        box.setSize(width, height)
    }
}
