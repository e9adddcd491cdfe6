/*
 * Declares five no-argument callbacks that an implementer supplies.
 */
package menu

interface ActionModeMenuListener {
    fun onEditClick()
    fun onDeleteClick()
    fun onPropertiesClick()
    fun onDeselectAll()
    fun onShareClick()
}
