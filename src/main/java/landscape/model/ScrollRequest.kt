package landscape.model

/**
 * Asks the list to scroll to a category, and to highlight it.
 */
class ScrollRequest(val categoryId: String) {
    /**
     * Off unless whoever makes the request sets it.
     */
    var highlight = false
}
