package hud

import header.HeaderPanel
import moment.MomentModel
import rs.lib.gl.ui.UiControl
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

/**
 * The controls over the landscape; it covers the stage, with the header at its top.
 */
class LandscapeHud(momentModel: MomentModel) : UiControl() {
    private val header = HeaderPanel(momentModel)
    private val onStageResize = EventListener<Event> { setSize(stage.getWidth().toFloat(), stage.getHeight().toFloat()) }

    init {
        name = "hud"
        addChild(header)
    }

    fun getHeader() = header

    override fun doStageAdded() {
        super.doStageAdded()
        stage.onResize.add(onStageResize)
        onStageResize.onEvent(null)
    }

    override fun doStageRemoved() {
        stage.onResize.remove(onStageResize)
    }

    override fun doLayout() {
        val margin = 8 * stage.uiManager.scale
        header.x = margin
        header.y = margin
    }
}
