package rs.lib.mp.gl.display

/**
 * A skin that rebuilds itself for its new size in apply().
 */
interface ResizableSkin {
    fun apply()
}
