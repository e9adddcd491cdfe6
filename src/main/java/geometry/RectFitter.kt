package geometry

import android.graphics.Matrix
import android.graphics.Rect
import app.bitmap.BitmapTransforms
import kotlin.math.min

object RectFitter {
    /**
     * Sets out to draw a srcW x srcH image, turned by rotation (a multiple of 90 degrees), as large
     * as fits in dst, centred.
     */
    @JvmStatic
    fun computeMatrix(srcW: Int, srcH: Int, dst: Rect, out: Matrix, rotation: Int) {
        out.reset()
        BitmapTransforms.applyRotation(out, rotation, srcW.toFloat(), srcH.toFloat())
        // Quarter turns swap width and height: at 90 or 270 degrees, a 400x300 image is fitted as
        // 300x400.
        val turned = (rotation / 90) % 2 != 0
        val w = if (turned) srcH else srcW
        val h = if (turned) srcW else srcH
        // Fits by the tighter side: 300x400 into 600x600 scales by 1.5.
        val scale = min(dst.width() / w.toFloat(), dst.height() / h.toFloat())
        out.postScale(scale, scale)
        out.postTranslate(dst.left + (dst.width() - w * scale) / 2, dst.top + (dst.height() - h * scale) / 2)
    }
}
