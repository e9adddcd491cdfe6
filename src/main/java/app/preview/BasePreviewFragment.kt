package app.preview

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import app.eraser.EditorActivity
import app.photo.PhotoData
import ui.ViewUtils

/**
 * An editor screen: it shows the photo being edited (the editor's view model's) once its view is
 * laid out and the photo loaded, tells whether the user changed it, and hands the editor on (the editor is its navigator).
 */
abstract class BasePreviewFragment(val logTag: String) : Fragment() {
    private var changed = false

    private val host: EditorActivity
        get() = requireActivity() as EditorActivity

    val photoData: PhotoData
        get() = host.viewModel.landscape!!

    val navigator: EditorActivity
        get() = host

    val extras: Bundle
        get() = requireActivity().intent.extras ?: Bundle()

    abstract val title: String

    fun setChanged(changed: Boolean) {
        this.changed = changed
    }

    fun isChanged() = changed

    open fun hasChanges() = changed

    /**
     * An edit of a landscape that exists, not a new one from a photo.
     */
    fun isEditMode() = host.isEditMode

    /**
     * True when the screen took the back press itself.
     */
    open fun onBackPressed() = false

    /**
     * Accepting runs the screen's last step, which commits or discards; else it discards.
     */
    fun finish(accept: Boolean) {
        if (accept) onBeforeFinish() else navigator.discard()
    }

    open fun onBeforeFinish() {}

    /**
     * The editor leaves the screen forward: the screen stores what it shows.
     */
    open fun onCropDismissed() {}

    open fun isPhotoStepSkippable() = true

    open fun onPhotoDataLoaded(photoData: PhotoData) = onPhotoDataSet(photoData)

    open fun onPhotoDataSet(photoData: PhotoData) = refreshToolbar()

    open fun updateNavigation() {
        activity?.title = title
    }

    fun refreshToolbar() {
        updateNavigation()
        activity?.invalidateOptionsMenu()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ViewUtils.runWhenLaidOut(view) { if (isAdded && photoData.photo != null) onPhotoDataLoaded(photoData) }
    }
}
