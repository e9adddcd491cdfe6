package yo.lib.gl.ui.inspector

import rs.lib.gl.ui.ButtonSkin
import rs.lib.gl.ui.UiControl
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.TouchEvent
import kotlin.math.abs

/**
 * The fold of the inspector in the header: closed it is a small box, open it shows the inspector.
 * A tap on it opens or closes it and is told on onAction.
 */
class InspectorFolder(private val inspector: Inspector) : UiControl() {
    @JvmField
    val skin = ButtonSkin()
    @JvmField
    val onAction = Signal<Event>()
    private var open = false
    private var downY = 0f

    init {
        name = "inspector-folder"
        addChild(skin)
        addChild(inspector)
        inspector.isVisible = false
        isInteractive = true
    }

    fun isOpen() = open

    fun setOpen(value: Boolean) {
        if (open == value) return
        open = value
        inspector.isVisible = value
        invalidate()
    }

    override fun motion(event: TouchEvent) {
        // The skin looks pressed from the touch's start until its end.
        skin.setPressed(!event.isEnd())
        if (event.isBegan()) downY = event.getY()
        // Only a touch that ends within 10 scaled units of where it began, up or down, counts as a
        // tap and toggles the folder.
        if (!event.isEnd() || abs(event.getY() - downY) > 10 * stage.uiManager.scale) return
        setOpen(!open)
        onAction.dispatch(Event())
    }

    override fun doLayout() {
        val scale = stage.uiManager.scale
        inspector.setSize(120 * scale, 40 * scale)
        // Validated first, so that its width is current when the open width is read.
        inspector.validate()
        // When closed, the fold is 24 scaled units wide.
        val width = if (open) inspector.width else 24 * scale
        skin.setSize(width, 40 * scale)
        setSizeInternal(width, 40 * scale, false)
    }
}
