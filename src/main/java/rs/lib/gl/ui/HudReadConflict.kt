package rs.lib.gl.ui

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * Where HUD text starts to be hard to read over the landscape: controls lower than the boundary
 * are in conflict; -1 means nowhere.
 */
class HudReadConflict {
    @JvmField
    val onChange = Signal<Event>()
    /**
     * Only exactly -1 means no boundary. TextLabel compares against that value.
     */
    var boundary = -1f
}
