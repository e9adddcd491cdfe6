package landscape.model

/**
 * A row of a category that changed (or went away) at a position.
 */
class ItemChange(val position: Int, val item: LandscapeItem, val isRemoved: Boolean) {
    companion object {
        /**
         * The row's item is still there but has changed; removed() marks a row that went away.
         */
        fun updated(position: Int, item: LandscapeItem) = ItemChange(position, item, false)

        fun removed(position: Int, item: LandscapeItem) = ItemChange(position, item, true)
    }
}
