package landscape.model

import yo.lib.mp.gl.landscape.model.LandscapeInfo

/**
 * One landscape in the organizer's list: its id (also its uri), where it is listed, how it is
 * shown and whether it is the current one (selected) or picked in action mode.
 */
class LandscapeItem(val id: String, val categoryId: String) {
    var title: String? = null
    var thumbnailUrl: String? = null
    var landscapeInfo: LandscapeInfo? = null
    var isPicked = false
    var selected = false
    var isSelectable = true
    var isInstalled = false
    var available = true
    var unlocked = true
    var locked = false
    var isNew = false
    var trial = false
    var hasFooter = false
    var footerKey: String? = null
    var hasBottomRightIcon = false

    val landscapeId: String
        get() = id
    val uri: String
        get() = id
    /**
     * Falls back to the id when there is no title.
     */
    val name: String
        get() = title ?: id
    val titleString: CharSequence?
        get() = title
    val hasTitle: Boolean
        get() = title != null
    val imagePath: String?
        get() = thumbnailUrl
    val info: LandscapeInfo?
        get() = landscapeInfo
    val isSelected: Boolean
        get() = selected
    /**
     * activated follows the pick made in action mode.
     */
    val activated: Boolean
        get() = isPicked

    override fun toString() = id
}
