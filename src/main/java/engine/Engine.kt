package engine

import yo.lib.model.repository.Options

/**
 * The app's engine: it hands out the user's stores and options.
 */
object Engine {
    val userComponent = UserComponent()

    @JvmStatic
    fun geti(): Engine = this

    @JvmStatic
    fun getInstance(): Engine = this

    fun store(): UserComponent = userComponent

    fun getOptions(): Options = Options.read

    fun getModel(): Engine = this

    fun getLocationManager() = userComponent.userStore()
}
