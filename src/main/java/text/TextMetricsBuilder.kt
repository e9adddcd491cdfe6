package text

import android.content.Context
import android.graphics.Paint
import android.util.TypedValue

/**
 * Finds the text size at which a text fits a box.
 */
class TextMetricsBuilder(private val context: Context) {
    /**
     * The largest size, not below minSize, at which the text's line fits within width and height
     * pixels; a width or height of 0 sets no limit. With no height it starts from 14sp.
     */
    fun fit(width: Int, height: Int, text: String, minSize: Int): TextMetrics {
        val paint = Paint()
        // Starts at the box height; a size that already fits is returned unchanged, never grown.
        var size = if (height > 0) height.toFloat() else TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, context.resources.displayMetrics)
        paint.textSize = size
        // Steps down 1px at a time and stops at minSize (at least 1), even if the text is still
        // too big.
        while (size > maxOf(minSize, 1) && ((height > 0 && paint.fontSpacing > height) || (width > 0 && paint.measureText(text) > width))) {
            size -= 1f
            paint.textSize = size
        }
        return TextMetrics(size)
    }
}
