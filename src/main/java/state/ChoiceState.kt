package state

/**
 * A choice dialog: shown or not, its message or items, the one selected.
 */
class ChoiceState(var visible: Boolean = false) {
    var message: String? = null
    var items: Array<CharSequence> = emptyArray()
    /**
     * An index into items, 0 until it is set.
     */
    var selectedIndex = 0
    var keepOpen = false
}
