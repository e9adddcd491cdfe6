/*
 * Shows the landscape photo and lets the user rotate it in 90-degree steps before moving on. Each
 * rotation is applied to a copy of the manifest's default view, and applyPreview redraws a rotated
 * bitmap scaled by matrix to fit the ImageView. The Next button, the options menu and back
 * navigation choose between going forward to the next editor screen, finishing as changed, or
 * showing a discard warning for camera photos. onBeforeFinish then commits the navigator if
 * anything changed or was rotated, and discards it otherwise.
 */
package app.preview

import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import i18n.Strings
import app.eraser.EditorScreen
import app.photo.PhotoData
import yo.app.R

class RotateFragment : BasePreviewFragment("RotateFragment") {
    /**
     * A rotated copy of the photo owned by this fragment. It is freed when replaced or when the
     * view is destroyed, but never when it is the photo bitmap itself.
     */
    private var rotatedBitmap: Bitmap? = null
    /**
     * Holds -1 until onCreate stores the current orientation.
     */
    private var lastOrientation = -1


    private val imageView: ImageView?
        get() = view?.findViewById(R.id.image)

    private fun markChanged() {
        finish(true)
        rotated = true
    }

    private fun onRotateLeft(v: View?) {
        rotateBy(0)
    }

    private fun onRotateRight(v: View?) {
        rotateBy(1)
    }

    /**
     * With a source the flow moves forward; without one the fragment finishes as changed.
     */
    private fun onNextClicked(v: View?) {
        val photoData = this.photoData ?: return
        if (photoData.hasSource()) {
            navigateForward()
        } else {
            markChanged()
        }
    }

    private fun navigateForward() {
        navigator.navigateTo(EditorScreen.ROTATE)
    }

    private fun rotateBy(action: Int) {
        // Action 0 turns left by -90, action 1 turns right by 90, and any other value gives 0.
        val degrees = when(action) {
            0 -> -90
            1 -> 90
            else -> 0
        }
        val photoData = this.photoData
        val landscapeInfo = photoData.landscapeInfo
        val manifest = landscapeInfo.manifest.copy()
        val view = manifest.defaultView
        view.rotate(degrees)
        // Rotation invalidates the horizon level and the display-mode params, so both are reset
        // before the copy replaces the live manifest.
        view.resetHorizonLevel()
        manifest.resetDisplayModeParams()
        landscapeInfo.manifest = manifest
        setChanged(true)
        applyPreview()
    }


    private var rotated = false

    override val title: String
        get() = Strings.get("New landscape")

    override fun onBackPressed(): Boolean {
        if (super.onBackPressed()) return true
        // Camera photos with a source get a confirmation dialog instead of going straight to
        // trySaveChanges.
        if (photoData.hasSource() && extras.getBoolean("extra_is_camera_photo", false)) {
            showUnsavedDialog()
            return true
        }
        return trySaveChanges()
    }

    private fun trySaveChanges():Boolean {
        // Finishes only in edit mode with changes. Otherwise it returns false so back handling
        // continues elsewhere.
        if(isEditMode() && hasChanges()) {
            finish(true)
            return true
        }
        return false
    }

    private fun showUnsavedDialog() {
        val activity = checkNotNull(this.activity)
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(Strings.get("Warning"))
        builder.setMessage(Strings.get("Your changes will be lost"))
        builder.setPositiveButton("OK") { dialog, id -> onConfirmDiscard(dialog, id) }
        builder.setNegativeButton(Strings.get("Cancel")) { dialog, id -> onCancelDiscard(dialog, id) }
        builder.setCancelable(false)
        builder.create().show()
    }

    private fun onConfirmDiscard(dialog: DialogInterface?, id: Int) {
        // OK still saves when trySaveChanges can; only otherwise is the navigator discarded.
        if (!trySaveChanges()) {
            navigator.discard()
        }
    }

    private fun onCancelDiscard(dialog: DialogInterface?, id: Int) {
        // NOP
    }

    override fun onBeforeFinish() {
        // Either flag leads to a commit.
        if (isChanged() || rotated) {
            navigator.commit()
        } else {
            navigator.discard()
        }
        super.onBeforeFinish()
    }

    override fun onPhotoDataSet(photoData: PhotoData) {
        applyPreview()
        super.onPhotoDataSet(photoData)
    }

    override fun isPhotoStepSkippable(): Boolean {
        return false
    }

    private fun applyPreview() {
        val photoData = this.photoData
        val manifest = photoData.landscapeInfo.manifest
        val view = manifest.defaultView
        // Without an inflated view there is nothing to draw, so the method returns; later calls
        // from onPhotoDataSet or rotateBy redraw.
        val imageView = imageView ?: return
        var photoBitmap = photoData.photo
        imageView.scaleType = ImageView.ScaleType.MATRIX
        val rotation = view.rotation
        val matrix = Matrix()
        // The previous rotated bitmap is recycled before a new one replaces it, unless it is the
        // photo itself.
        if (rotatedBitmap != null && photoBitmap !== rotatedBitmap) {
            rotatedBitmap!!.recycle()
        }
        rotatedBitmap = null
        if (rotation != 0) {
            val rotateMatrix = Matrix()
            rotateMatrix.setRotate(rotation.toFloat())
            // Rotating by 90 or 270 degrees makes a new bitmap with width and height swapped,
            // which is why the sizes below are read after this branch.
            val rotatedBitmap: Bitmap = Bitmap.createBitmap(photoBitmap, 0, 0, photoBitmap.width, photoBitmap.height, rotateMatrix, false)
            this.rotatedBitmap = rotatedBitmap
            imageView.setImageBitmap(rotatedBitmap)
            photoBitmap = rotatedBitmap
        } else {
            imageView.setImageBitmap(photoBitmap)
        }
        val bitmapWidth = photoBitmap.width
        val bitmapHeight = photoBitmap.height
        val viewWidth = imageView.width
        val viewHeight = imageView.height
        // By default the image fits the width and is centered vertically. For example, a 1000×500
        // bitmap in a 500×800 view gives scale 0.5 and dy = (800−250)/2 = 275.
        var scaleX = viewWidth.toFloat() / bitmapWidth.toFloat()
        var dy = (viewHeight.toFloat() - scaleX * bitmapHeight.toFloat()) / 2f
        var dx = 0f
        // A portrait bitmap or a landscape view fits the height and is centered horizontally
        // instead. For example, a 500×1000 bitmap in a 500×800 view gives scale 0.8 and dx =
        // (500−400)/2 = 50.
        if (bitmapHeight > bitmapWidth || viewWidth > viewHeight) {
            scaleX = viewHeight.toFloat() / bitmapHeight
            dx = (viewWidth.toFloat() - scaleX * bitmapWidth.toFloat()) / 2f
            dy = 0f
        }
        matrix.setScale(scaleX, scaleX)
        matrix.postTranslate(dx, dy)
        imageView.imageMatrix = matrix
    }

    private fun onOrientationChanged() {
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val value = newConfig.orientation
        // Only an actual orientation change reaches onOrientationChanged.
        if(value != lastOrientation) {
            lastOrientation = value
            onOrientationChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Enables the options menu whose forward and accept items are handled in
        // onOptionsItemSelected.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
        val configuration: Configuration = resources.configuration
        lastOrientation = configuration.orientation
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.sky_eraser_forward, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.rotate_fragment, container, false)
        root.findViewById<View>(R.id.rotate_left).setOnClickListener { v: View -> onRotateLeft(v) }
        root.findViewById<View>(R.id.rotate_right).setOnClickListener { v -> onRotateRight(v) }
        root.findViewById<Button>(R.id.button).let {
            it.setOnClickListener { bv: View-> onNextClicked(bv) }
            it.setText(Strings.get("Next"))
        }
        return root
    }

    override fun onDestroyView() {
        if (rotatedBitmap != null && rotatedBitmap != photoData.photo) {
            rotatedBitmap!!.recycle()
        }
        rotatedBitmap = null
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var handled = false
        // Forward goes to the next screen. Accept finishes as changed, the same as Next when there
        // is no source.
        if (item.itemId == R.id.forward) {
            handled = true
            navigateForward()
        } else if (item.itemId == R.id.accept) {
            handled = true
            markChanged()
        }
        return handled
    }

}
