package yo.lib.gl.ui.inspector

import rs.lib.gl.ui.UiControl
import rs.lib.mp.pixi.ColorBox

/**
 * The weather information under the header, shown while its folder is open (a plain box).
 */
class Inspector : UiControl() {
    private val box = ColorBox().apply { color = 0x1565c0 }

    init {
        name = "inspector"
        addChild(box)
    }

    /**
     * The box fills the whole control at each layout.
     */
    override fun doLayout() = box.setSize(width, height)
}
