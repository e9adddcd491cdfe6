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
        val width = maxOf(1, (bitmap.width * scale).toInt())
        val height = maxOf(1, (bitmap.height * scale).toInt())
        val small = Bitmap.createScaledBitmap(bitmap, width, height, true)
        val pixels = IntArray(width * height)
        small.getPixels(pixels, 0, width, 0, 0, width, height)
        val r = maxOf(1, (radius * scale).toInt())
        val blurred = IntArray(pixels.size)
        for (y in 0 until height) for (x in 0 until width) {
            val sum = IntArray(4)
            var n = 0
            for (dy in -r..r) for (dx in -r..r) {
                val p = pixels[(y + dy).coerceIn(0, height - 1) * width + (x + dx).coerceIn(0, width - 1)]
                for (c in 0 until 4) sum[c] += p ushr (24 - 8 * c) and 255
                n++
            }
            blurred[y * width + x] = (0 until 4).fold(0) { acc, c -> acc or (sum[c] / n shl (24 - 8 * c)) }
        }
        small.recycle()
        val out = Bitmap.createBitmap(blurred, width, height, Bitmap.Config.ARGB_8888)
        return Bitmap.createScaledBitmap(out, bitmap.width, bitmap.height, true).also { if (it !== out) out.recycle() }
    }

    fun dispose() {
        disposed = true
    }
}
