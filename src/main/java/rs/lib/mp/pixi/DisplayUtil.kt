package rs.lib.mp.pixi

object DisplayUtil {
    fun getHeight(obj: DisplayObject): Float = (obj as? SizableObject)?.height ?: 0f

    fun setSize(obj: DisplayObject?, width: Float, height: Float) {
        (obj as? SizableObject)?.setSize(width, height)
    }
}
