/*
 * Lets the user tune how the sky-mask edge is blurred on a photo preview, and writes the result
 * into the landscape's default view. onPreviewLoaded reads the saved mask blur radius into the
 * outline slider, wires the three sliders and renders a first preview. If the photo data has no
 * source, it also loads full-size bitmaps in a task and re-applies the outline when they arrive.
 * The outline slider drives both the radius and sampling sliders, and each user change renders a
 * new preview through updatePreview. onCropDismissed stores the current slider positions on a copy
 * of the manifest.
 */
package app.preview

import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import com.google.android.material.slider.LabelFormatter
import com.google.android.material.slider.Slider
import i18n.Strings
import app.logging.AppLog
import platform.Clock
import debug.DebugFlags
import rs.lib.mp.task.Task
import ui.ViewUtils
import yo.app.R

open class BlurFragment: PreviewFragment(NAME) {

    private var progressTask: Task? = null
    /**
     * Holds the full-size bitmaps from loadFullSizePhotoAndMask. Until they arrive, the
     * photoBitmap and maskBitmap getters fall back to photoData. onDestroy recycles them.
     */
    private class BlurBitmaps {
        var photo: Bitmap? = null
        var mask: Bitmap? = null
        fun recycle() {
            photo?.recycle()
            mask?.recycle()
        }
    }

    /**
     * One shared instance, overwritten by each updatePreview and handed to makePreviewBitmap.
     */
    private val previewParams = PreviewFragment.BlurParams(Float.NaN, Float.NaN)

    private val photoBitmaps = BlurBitmaps()


    init {
        mode = PreviewFragment.Mode.MODE_BLUR
    }

    companion object {
        private val NAME = "BlurFragment"
    }


    /**
     * Programmatic value changes report fromUser as false and are ignored, so applyOutline setting
     * the other sliders does not loop back into these handlers.
     */
    private fun onOutlineChanged(slider: Slider, value: Float, fromUser: Boolean) {
        if (!fromUser) {
            return
        }
        setChanged(true)
        applyOutline()
    }

    private fun onBlurRadiusChanged(slider: Slider, value: Float, fromUser: Boolean) {
        if (!fromUser) {
            return
        }
        setChanged(true)
        updatePreviewFromRadius()
    }

    private fun onSamplingChanged(slider: Slider, value: Float, fromUser: Boolean) {
        if (!fromUser) {
            return
        }
        setChanged(true)
        updatePreviewFromSampling()
    }

    private val blurRadiusSlider: Slider
        get() = rootView.findViewById(R.id.blur_radius)

    private val radius: Float
        get() = 1f + blurRadiusSlider.value * 24f

    private val samplingSlider: Slider
        get() = rootView.findViewById(R.id.blur_sampling)

    /**
     * A slider value of 1 gives 0.9, and the 0.1 floor set in onPreviewLoaded gives 0.09.
     */
    private val samplingScale: Float
        get() = 0.9f * samplingSlider.value

    private val bottomControlsContainer: View
        get() = rootView.findViewById(R.id.blur_container)

    private val maskBitmap: Bitmap
        get() = photoBitmaps.mask ?: photoData.mask

    private val outlineSlider: Slider
        get() = bottomControlsContainer.findViewById(R.id.outline)

    private val titleView: TextView
        get() = bottomControlsContainer.findViewById(R.id.title)

    private val photoBitmap: Bitmap
        get() = photoBitmaps.photo ?: photoData.photo

    private val rootView: View
        get() = checkNotNull(view)

    private val cropViewContainer: View
        get() = rootView.findViewById(R.id.crop_view_container)

    private fun loadFullSizePhotoAndMask() {
        AppLog.info(logTag, "loadFullSizePhotoAndMask")
        showProgress()
        // Only one load may run at a time, so a second call fails this check.
        check(progressTask == null)
        val photoData = this.photoData
        val fullSizeTask = FullSizePhotoTask(photoData.landscapeInfo.defaultView)
        progressTask = fullSizeTask.apply {
            onFinishSignal.add {
                AppLog.info(logTag, "loadFullSizePhotoAndMask: loaded")
                hideProgress()
                photoBitmaps.photo = photo
                photoBitmaps.mask = mask
                // The outline is re-applied on the thread controller so the preview is rebuilt
                // from the full-size bitmaps just stored.
                Clock.threadController.post {
                    applyOutline()
                }
                progressTask = null
            }
        }

        progressTask?.start()
    }

    private fun updatePreviewFromRadius() {
        updatePreview(radius, samplingScale)
    }

    private fun updatePreviewFromSampling() {
        updatePreview(radius, samplingScale)
    }

    private fun applyOutline() {
        val outline = outlineSlider.value
        AppLog.info(logTag, "onApplyOutline: outline=$outline")
        // Example with outline 0.5: radius 13, the blur slider is set back to 0.5, scale is 0.15,
        // and the sampling slider becomes 0.15/0.9 ≈ 0.167.
        val radius = 1f + 24f * outline
        blurRadiusSlider.value = (radius - 1f) / 24f
        // linear interpolation based on two points
        // outline = 0, scale = 0.2
        // outline = 1, scale = 0.1
        val scale = 0.2f - 0.1f * outline
        samplingSlider.let { it.value = scale / 0.9f }
        updatePreview(radius, scale)
    }

    private fun updatePreview(radius: Float, scale: Float) {
        AppLog.info(logTag, "updatePreview: scale=$scale, radius=$radius")
        previewParams.blurRadius = radius
        previewParams.blurScale = scale
        // Any radius from 1 up to just below 2 truncates to 1, so the preview is built without
        // blur params. Outline 0 gives exactly 1.
        val previewBitmap = if (radius.isNaN() || radius.toInt() == 1) {
            makePreviewBitmap(photoBitmap, maskBitmap, null)
        } else {
            makePreviewBitmap(photoBitmap, maskBitmap, previewParams)
        }
        onPreviewReady(previewBitmap)
    }

    override fun hideProgress() {
        val task = progressTask
        // Keeps the progress indicator while the full-size load task has not finished.
        if (task != null && !task.isFinished()) {
            AppLog.info(logTag, "hideProgress: skipping. Task is running")
            return
        }
        super.hideProgress()
    }

    override fun onPreviewLoaded() {
        ViewUtils.setVisible(bottomControlsContainer, true)
        ViewUtils.setVisible(cropViewContainer, false)
        val photoData = this.photoData ?: return
        val maskBlurRadius = photoData.landscapeInfo.defaultView.manifest.maskBlurRadius
        // NaN in the manifest means no saved blur, which is shown as outline 0.
        val outline = if (maskBlurRadius.isNaN()) 0f else maskBlurRadius
        titleView.setText(Strings.get("Sky edge"))
        outlineSlider.let { it.value = (24f * outline) / 24f }
        outlineSlider.let {
            it.addOnChangeListener { slider, value, fromUser ->
                onOutlineChanged(slider, value, fromUser)
            }
        }
        outlineSlider.labelBehavior = LabelFormatter.LABEL_GONE
        blurRadiusSlider.let { slider ->
            slider.addOnChangeListener { slider, value, fromUser ->
                onBlurRadiusChanged(slider, value, fromUser)
            }
        }
        samplingSlider.let {
            // The range is set before the applyOutline call below writes a value into this slider.
            it.valueFrom = 0.1f
            it.valueTo = 1f
            it.let { slider ->
                slider.addOnChangeListener { slider, value, fromUser ->
                    onSamplingChanged(slider, value, fromUser)
                }
            }
        }

        applyOutline()

        // Only photo data without a source triggers the full-size load.
        if (!photoData.hasSource()) {
            loadFullSizePhotoAndMask()
        }
    }

    override fun onCropDismissed() {
        val photoData = this.photoData ?: return
        val landscapeInfo = photoData.landscapeInfo
        val manifest = landscapeInfo.manifest
        // Edits go onto a copy. In debug builds, the copy must print the same as the original,
        // otherwise error throws.
        val manifestCopy = manifest.copy()
        if (DebugFlags.isDebug) {
            if(manifest.toString() != manifestCopy.toString()) {
                error("manifests mismatch")
            }
        }

        val view = manifestCopy.defaultView
        // Uses the same threshold as updatePreview: a radius below 2 stores no blur and resets it.
        // The stored values are the raw slider positions, not the computed radius and scale.
        if (radius.toInt() > 1) {
            view.maskBlurRadius = blurRadiusSlider.value
            view.maskBlurScale = samplingSlider.value
        } else {
            view.resetMaskBlur()
        }

        landscapeInfo.manifest = manifestCopy
        landscapeInfo.apply()
        AppLog.info(logTag, "doStoreChanges: fScale=${samplingSlider.value}, fRadius=${blurRadiusSlider.value}")
    }

    override fun onDestroy() {
        photoBitmaps.recycle()
        // Listeners are removed before cancelling, so the finish callback cannot store bitmaps or
        // touch views after destruction.
        progressTask?.let {
            it.onFinishSignal.removeAll()
            it.cancel()
            progressTask = null
        }
        super.onDestroy()
    }


}
