package rs.lib.mp.pixi

/**
 * A pointer at x, y of the stage going down, dragging or up. A handler that takes it sets
 * isHandled.
 */
class PointerEvent(private val action: Int, val x: Float, val y: Float) {
    var isHandled = false

    fun isDown() = action == DOWN

    fun isDragging() = action == DRAG

    companion object {
        const val DOWN = 0
        const val UP = 1
        const val DRAG = 2
    }
}
