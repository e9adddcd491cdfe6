package landscape.model

/**
 * One category of the organizer: its landscapes and what its foot offers.
 */
class CategoryViewItem(val id: String, val title: String) {
    /**
     * Mutable because the user's landscapes are appended after the catalogue is already shown.
     */
    var items: MutableList<LandscapeItem> = ArrayList()
    var isNew = false
    var addAllowed = false
    var findAllowed = false
    var loadPictures = true

    val categoryId: String
        get() = id
}
