package va

import android.os.Bundle

/**
 * What the landscape list was opened for: discovery, or a landscape to edit (its id), from the
 * list's extras.
 */
class OrganizerParams(extras: Bundle?) {
    /**
     * No extras or no "discovery" entry means false. A missing id gives null.
     */
    val discovery = extras?.getBoolean("discovery") ?: false
    private val landscapeId = extras?.getString("landscapeId")

    fun landscapeId(): String? = landscapeId
}
