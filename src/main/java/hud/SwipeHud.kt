package hud

import header.HeaderPanel
import rs.lib.gl.ui.UiControl

/**
 * The HUD's top part, which holds the header; the hint offset moves it to show that it can be
 * dragged.
 */
class SwipeHud(private val header: HeaderPanel) : UiControl() {
    private var hintOffset = 0f

    init {
        name = "swipe-hud"
        addChild(header)
    }

    fun getSwipeController() = this

    fun getOffset() = hintOffset

    fun setHintOffset(value: Float) {
        hintOffset = value
        invalidate()
    }

    override fun doLayout() {
        header.validate()
        header.y = hintOffset
        setSizeInternal(header.width, header.height, false)
    }
}
