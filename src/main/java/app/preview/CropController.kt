package app.preview

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.photo.PhotoData
import yo.app.R

/**
 * Pan and crop: the part of the photo shown in the screen's orientation. A vertical drag moves the
 * crop's top edge (up to half the photo away); the shown part fills the crop view. The crop goes
 * into the manifest, for the orientation, when applied.
 */
class CropController(private val fragment: PreviewFragment) {
    private var container: ViewGroup? = null
    private var imageView: ImageView? = null
    private var photoData: PhotoData? = null
    private var bitmap: Bitmap? = null
    private var crop = RectF(0f, 0f, 1f, 1f)
    private var animated = true
    private var active = false
    private var lastY = 0f

    var isVisible: Boolean
        get() = container?.visibility == View.VISIBLE
        set(value) {
            val container = container ?: return
            container.visibility = if (value) View.VISIBLE else View.INVISIBLE
            if (value && animated) container.animate().alpha(1f).start() else container.alpha = 1f
        }

    private val orientation: Int
        get() = fragment.resources.configuration.orientation

    fun setAnimated(animated: Boolean) {
        this.animated = animated
    }

    fun setActive(active: Boolean) {
        this.active = active
    }

    @SuppressLint("ClickableViewAccessibility")
    fun attachTo(container: ViewGroup) {
        this.container = container
        val imageView = container.findViewById<ImageView>(R.id.crop_image)
        this.imageView = imageView
        imageView.scaleType = ImageView.ScaleType.MATRIX
        imageView.setOnTouchListener { view, event ->
            if (!active || bitmap == null) return@setOnTouchListener false
            if (event.actionMasked == MotionEvent.ACTION_MOVE) {
                crop.top = (crop.top + (event.y - lastY) / view.height * crop.height()).coerceIn(0f, 0.5f)
                show()
                fragment.activity?.invalidateOptionsMenu()
            }
            lastY = event.y
            true
        }
    }

    fun loadPhoto(photoData: PhotoData, bitmap: Bitmap?) {
        this.photoData = photoData
        this.bitmap = bitmap
        crop = RectF(photoData.landscapeInfo.manifest.getOrientationInfo(orientation) ?: RectF(0f, 0f, 1f, 1f))
        imageView?.setImageBitmap(bitmap)
        imageView?.post { show() }
    }

    private fun show() {
        val imageView = imageView ?: return
        val bitmap = bitmap ?: return
        val part = RectF(crop.left * bitmap.width, crop.top * bitmap.height, crop.right * bitmap.width, crop.bottom * bitmap.height)
        imageView.imageMatrix = Matrix().apply {
            setRectToRect(part, RectF(0f, 0f, imageView.width.toFloat(), imageView.height.toFloat()), Matrix.ScaleToFit.CENTER)
        }
    }

    fun hasCropChanges(): Boolean {
        val photoData = photoData ?: return false
        return crop != (photoData.landscapeInfo.manifest.getOrientationInfo(orientation) ?: RectF(0f, 0f, 1f, 1f))
    }

    fun applyCrop() {
        val info = photoData?.landscapeInfo ?: return
        if (!hasCropChanges()) return
        val manifest = info.manifest.copy()
        manifest.setOrientationInfo(orientation, RectF(crop))
        info.manifest = manifest
    }

    fun getMenuResId() = if (hasCropChanges()) R.menu.sky_eraser_accept else 0

    fun onConfigurationChanged(newConfig: Configuration) {
        photoData?.let { loadPhoto(it, bitmap) }
    }

    fun release() {
        imageView?.setImageDrawable(null)
        photoData = null
        bitmap = null
    }

    fun releaseCrop() {
        imageView?.setOnTouchListener(null)
        container = null
        imageView = null
    }
}
