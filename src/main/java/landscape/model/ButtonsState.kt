package landscape.model

/**
 * Whether the create-landscape buttons stand out over the list.
 */
class ButtonsState(val visible: Boolean)
