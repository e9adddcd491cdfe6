package app.eraser

/**
 * Tells whether a landscape name is in use already.
 */
interface NameChecker {
    /**
     * RemoteNameChecker blocks on the network, so it is called off the main thread.
     */
    fun isNameTaken(landscapeName: String): Boolean
}
