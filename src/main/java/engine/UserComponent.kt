/*
 * Holds one UserStore, made with the component and handed out unchanged.
 */
package engine

import geo.UserStore

class UserComponent {
    private val userStore = UserStore()

    fun userStore(): UserStore = userStore
}
