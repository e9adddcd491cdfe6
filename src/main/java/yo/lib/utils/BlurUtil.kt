package yo.lib.utils

import android.app.Activity
import android.graphics.Bitmap

/**
 * Blurs bitmaps: a box blur of the radius over a copy scaled down by the sampling scale, scaled back
 * up to the bitmap's size.
 */
class BlurUtil(private val activity: Activity?) {
    private var disposed = false

    fun blurWithSampling(bitmap: Bitmap, radius: Float, scale: Float): Bitmap? {
        if (disposed || activity == null) return null
        // At least one pixel per side, so a tiny scale still yields a bitmap: width 1000 at scale
        // 0.1 gives 100, at 0.0005 gives 0, raised to 1.
        val width = maxOf(1, (bitmap.width * scale).toInt())
        val height = maxOf(1, (bitmap.height * scale).toInt())
        val small = Bitmap.createScaledBitmap(bitmap, width, height, true)
        val pixels = IntArray(width * height)
        small.getPixels(pixels, 0, width, 0, 0, width, height)
        // The radius in the small bitmap's pixels, never below 1: radius 20 at scale 0.25 gives 5.
        val r = maxOf(1, (radius * scale).toInt())
        // The box is averaged along the rows, then along the columns.
        val blurred = average(average(pixels, width, height, r, true), width, height, r, false)
        small.recycle()
        val out = Bitmap.createBitmap(blurred, width, height, Bitmap.Config.ARGB_8888)
        // createScaledBitmap may hand back its input when the sizes already match, so out is
        // recycled only when a new bitmap came back.
        return Bitmap.createScaledBitmap(out, bitmap.width, bitmap.height, true).also { if (it !== out) out.recycle() }
    }

    private fun average(pixels: IntArray, width: Int, height: Int, r: Int, rows: Boolean): IntArray {
        val out = IntArray(pixels.size)
        val sum = IntArray(4)
        for (y in 0 until height) for (x in 0 until width) {
            sum.fill(0)
            for (d in -r..r) {
                // Samples past an edge are clamped to the edge pixel, so borders repeat rather
                // than darken.
                val p = if (rows) pixels[y * width + (x + d).coerceIn(0, width - 1)] else pixels[(y + d).coerceIn(0, height - 1) * width + x]
                for (c in 0 until 4) sum[c] += p ushr (24 - 8 * c) and 255
            }
            // Each channel is divided by the 2r + 1 samples summed, e.g. 5 for r = 2.
            out[y * width + x] = (0 until 4).fold(0) { acc, c -> acc or (sum[c] / (2 * r + 1) shl (24 - 8 * c)) }
        }
        return out
    }

    fun dispose() {
        disposed = true
    }
}
