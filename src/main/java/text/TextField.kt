/*
 * Measures one line of text and renders it into a bitmap Texture lazily. setText and setMaxWidth
 * only mark it changed; getTexture redraws when marked and reuses the same Texture object after
 * the first.
 */
package text

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import font.FontStyle
import rs.lib.mp.pixi.SizableObject
import rs.lib.mp.pixi.Texture
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.max

/**
 * One line of text in the font style; it is drawn white and tinted by its color.
 */
class TextField(fontStyle: FontStyle) : SizableObject() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = fontStyle.size
        color = Color.WHITE
    }
    private var text = ""
    private var texture: Texture? = null
    private var changed = true
    private var maxWidth = Float.MAX_VALUE

    fun getText(): String = text

    fun setText(value: String) {
        if (text == value) return
        text = value
        changed = true
    }

    /**
     * The measured width rounded up and capped by maxWidth; text past the cap is cut off by the
     * bitmap's size.
     */
    override fun getWidth(): Float = min(maxWidth, ceil(paint.measureText(text)))

    fun setMaxWidth(value: Float) {
        maxWidth = value
        changed = true
    }

    /**
     * One line from ascent (negative) to descent, rounded up, whatever the text.
     */
    override fun getHeight(): Float = ceil(paint.fontMetrics.descent - paint.fontMetrics.ascent)

    /**
     * The text drawn into a bitmap, made again after the text changes.
     */
    fun getTexture(): Texture {
        val texture = texture
        if (texture != null && !changed) return texture
        changed = false
        // At least 1×1, since createBitmap rejects a zero size, such as empty text gives.
        val bitmap = Bitmap.createBitmap(max(1f, getWidth()).toInt(), max(1f, getHeight()).toInt(), Bitmap.Config.ARGB_8888)
        // The baseline sits at -ascent, so the tallest glyphs start at the top row.
        Canvas(bitmap).drawText(text, 0f, -paint.fontMetrics.ascent, paint)
        return texture?.apply { setBitmap(bitmap) } ?: Texture(bitmap).also { this.texture = it }
    }
}
