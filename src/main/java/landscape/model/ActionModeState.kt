package landscape.model

import i18n.Strings

/**
 * Whether action mode is on, and which of its actions the menu offers now: all of them when it
 * starts, until the pick disables some.
 */
class ActionModeState(val isActive: Boolean) {
    /**
     * Only an active state starts with every action enabled; an inactive one offers none.
     */
    val menu = Menu().also { menu -> if (isActive) ALL.forEach { menu.enable(it) } }
    val actions: Menu
        get() = menu

    fun nameForAction(action: Int): String = Strings.get(NAMES[action] ?: "")

    class Menu {
        private val enabled = HashSet<Int>()

        // True while at least one action is still enabled.
        val isActive: Boolean
            get() = enabled.isNotEmpty()

        fun enable(id: Int) {
            enabled.add(id)
        }

        fun disable(id: Int) {
            enabled.remove(id)
        }

        fun hasAction(id: Int) = enabled.contains(id)
    }

    companion object {
        const val DELETE = 4096
        const val SHARE = 16
        const val EDIT = 268435456
        const val PROPERTIES = 1
        /**
         * The menu items are added in this order.
         */
        val ALL = intArrayOf(EDIT, PROPERTIES, SHARE, DELETE)
        private val NAMES = mapOf(DELETE to "Delete", SHARE to "Share", EDIT to "Edit", PROPERTIES to "Properties")
    }
}
