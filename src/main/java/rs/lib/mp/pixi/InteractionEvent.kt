package rs.lib.mp.pixi

/**
 * A touch on an interactive actor at x, y of the stage; action 0 is down, 1 up. A handler that
 * takes it sets consumed.
 */
class InteractionEvent(val action: Int, val x: Float, val y: Float) {
    var consumed = false
}
