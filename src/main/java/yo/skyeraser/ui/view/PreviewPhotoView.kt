/*
 * Fits the photo, centred and whole, into the padded view with photoToView, which is recomputed on
 * setPhoto and on each layout. That one matrix draws the bitmap, places the horizon line and turns
 * a touch's y back into photo pixels. The line and the dragging only work while a listener is set
 * and crop mode is off; release drops the photo and the listener, which turns both off.
 */
package yo.skyeraser.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Insets
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageView

/**
 * Shows the photo fitted inside the view and, while a listener is set, its horizon: a line the
 * user drags, kept below the threshold. The level is in photo pixels; the listener hears of each
 * move and, changed, of the drag's end.
 */
class PreviewPhotoView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {
    interface HorizonLevelListener {
        fun onHorizonLevelChanged(horizonLevel: Float, changed: Boolean)
    }

    var horizonLevel = 0f
        set(value) {
            field = value
            invalidate()
        }
    /**
     * Set to true only here, on a press or move; nothing in this class clears it.
     */
    var isHorizonLevelChanged = false
    var photo: Bitmap? = null
        private set
    var isPanning = false
        private set
    val photoToView = Matrix()
    private var listener: HorizonLevelListener? = null
    private var previewChanged: (() -> Unit)? = null
    private var cropMode = false
    /**
     * A view y, compared with the touch's y before that is clamped to the photo.
     */
    private var maxThreshold = 0
    private val linePaint = Paint().apply {
        color = 0xffffcc00.toInt()
        strokeWidth = 4f
    }

    /**
     * The horizon's y in the view.
     */
    val thumbVerticalPosition: Float
        get() = floatArrayOf(0f, horizonLevel).also { photoToView.mapPoints(it) }[1]

    init {
        // MATRIX makes ImageView draw with the imageMatrix that fit sets, rather than scaling the
        // bitmap by itself.
        scaleType = ScaleType.MATRIX
    }

    fun setPhoto(bitmap: Bitmap) {
        photo = bitmap
        setImageBitmap(bitmap)
        fit()
    }

    fun setInCropMode(inCropMode: Boolean) {
        cropMode = inCropMode
        invalidate()
    }

    fun setPreviewChanged(callback: (() -> Unit)?) {
        previewChanged = callback
    }

    fun setHorizonLevelListener(listener: HorizonLevelListener) {
        this.listener = listener
    }

    fun setMaxHorizonThreshold(y: Int) {
        maxThreshold = y
    }

    fun setInsets(insets: Insets) = setPadding(insets.left, insets.top, insets.right, insets.bottom)

    fun getPhotoRect(): RectF {
        val photo = photo ?: return RectF()
        return RectF(0f, 0f, photo.width.toFloat(), photo.height.toFloat()).also { photoToView.mapRect(it) }
    }

    fun release() {
        setImageDrawable(null)
        photo = null
        listener = null
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        fit()
    }

    private fun fit() {
        val photo = photo ?: return
        // Before the first layout the view has no size; onLayout calls fit again.
        if (width == 0) return
        val free = RectF(paddingLeft.toFloat(), paddingTop.toFloat(), (width - paddingRight).toFloat(), (height - paddingBottom).toFloat())
        // CENTER keeps the aspect ratio: a 40x30 photo in a 400x400 free area is scaled by 10 to
        // 400x300 and offset 50 px down.
        photoToView.setRectToRect(RectF(0f, 0f, photo.width.toFloat(), photo.height.toFloat()), free, Matrix.ScaleToFit.CENTER)
        imageMatrix = photoToView
        previewChanged?.invoke()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (listener == null || cropMode || photo == null) return
        val rect = getPhotoRect()
        canvas.drawLine(rect.left, thumbVerticalPosition, rect.right, thumbVerticalPosition, linePaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val listener = listener ?: return super.onTouchEvent(event)
        val photo = photo ?: return false
        if (cropMode) return false
        val rect = getPhotoRect()
        // With the photo rect at top 50 and 300 high, and a photo 30 pixels high, a touch at y 170
        // gives (170 - 50) / 300 * 30 = 12.
        val y = maxOf(event.y, maxThreshold.toFloat()).coerceIn(rect.top, rect.bottom)
        horizonLevel = (y - rect.top) / rect.height() * photo.height
        // The level moves for every action, before this switch, so other actions such as a second
        // pointer move the line without telling the listener.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                isPanning = true
                isHorizonLevelChanged = true
                listener.onHorizonLevelChanged(horizonLevel, false)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                isPanning = false
                listener.onHorizonLevelChanged(horizonLevel, true)
            }
        }
        return true
    }
}
