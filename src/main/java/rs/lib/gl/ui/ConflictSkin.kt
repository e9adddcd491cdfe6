package rs.lib.gl.ui

/**
 * A skin that changes when the HUD text over it would be hard to read.
 */
interface ConflictSkin {
    fun getConflictFactor(): Float

    /**
     * True while the HUD text over the skin is hard to read, false otherwise.
     */
    fun setInConflict(inConflict: Boolean)
}
