package hud

import header.HeaderPanel
import rs.lib.gl.ui.UiControl
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.TouchEvent

/**
 * The HUD's top part, which holds the header; the hint offset moves it to show that it can be
 * dragged. Dragging it down opens the inspector's fold (expands it), up closes it.
 */
class SwipeHud(private val header: HeaderPanel) : UiControl() {
    private var hintOffset = 0f
    private var dragging = false
    private var downY = 0f
    @JvmField
    val onSwipeStart = Signal<Event>()
    @JvmField
    val onSwipeEnd = Signal<Event>()

    init {
        name = "swipe-hud"
        addChild(header)
        isInteractive = true
    }

    fun isExpanded() = header.inspectorFolder.isOpen()

    fun isDragging() = dragging

    override fun motion(event: TouchEvent) {
        if (event.isBegan()) {
            dragging = true
            downY = event.getY()
            onSwipeStart.dispatch(Event())
        }
        // Move events change nothing; only the end of a touch decides.
        if (!event.isEnd()) return
        dragging = false
        val dy = event.getY() - downY
        // A drag of 20 scaled units or less either way leaves the fold as it is; at scale 2, it
        // takes more than 40 pixels.
        if (dy > 20 * stage.uiManager.scale) header.inspectorFolder.setOpen(true)
        if (dy < -20 * stage.uiManager.scale) header.inspectorFolder.setOpen(false)
        onSwipeEnd.dispatch(Event())
    }

    fun getOffset() = hintOffset

    fun setHintOffset(value: Float) {
        hintOffset = value
        invalidate()
    }

    override fun doLayout() {
        header.validate()
        header.y = hintOffset
        // Sized by the header alone; the hint offset moves the header inside without growing this.
        setSizeInternal(header.width, header.height, false)
    }
}
