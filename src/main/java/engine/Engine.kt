package engine

/**
 * The app's engine: it hands out the user's stores.
 */
object Engine {
    val userComponent = UserComponent()

    @JvmStatic
    fun geti(): Engine = this

    fun store(): UserComponent = userComponent
}
