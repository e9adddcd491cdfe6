package rs.lib.mp

/**
 * Why a task failed.
 */
class RsError(val id: String, val message: String) {
    /**
     * For example, id "texture" gives "texture: Can't read image …".
     */
    override fun toString() = "$id: $message"
}
