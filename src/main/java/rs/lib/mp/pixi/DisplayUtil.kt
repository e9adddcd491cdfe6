/*
 * Measures display objects and sets sizes through SizableObject; measureSize recurses into
 * containers, measuring each child before folding it into the parent's box.
 */
package rs.lib.mp.pixi

import kotlin.math.abs

object DisplayUtil {
    fun getHeight(obj: DisplayObject): Float = (obj as? SizableObject)?.height ?: 0f

    /**
     * Puts the size of the object's bounds, in its parent's units, into out.
     */
    @JvmStatic
    fun measureSize(obj: DisplayObject, out: Point): Point {
        if (obj !is Container) {
            out.set((obj as? SizableObject)?.width ?: 0f, (obj as? SizableObject)?.height ?: 0f)
            return out
        }
        // The box starts at the local origin, so it always includes it: one child at x=10 with
        // width 20 gives left 0, right 30, width 30, then times abs(scaleX).
        var left = 0f
        var top = 0f
        var right = 0f
        var bottom = 0f
        val size = Point()
        for (child in obj.children) {
            measureSize(child, size)
            left = minOf(left, child.x)
            top = minOf(top, child.y)
            right = maxOf(right, child.x + size.x)
            bottom = maxOf(bottom, child.y + size.y)
        }
        out.set((right - left) * abs(obj.scaleX), (bottom - top) * abs(obj.scaleY))
        return out
    }

    fun measureHeight(obj: DisplayObject): Float = measureSize(obj, Point()).y

    fun setSize(obj: DisplayObject?, width: Float, height: Float) {
        (obj as? SizableObject)?.setSize(width, height)
    }
}
