package app.preview

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.eraser.EditorActivity
import app.logging.AppLog
import app.photo.PhotoData
import ui.ViewUtils
import yo.app.R
import yo.lib.mp.gl.landscape.model.LandscapeInfo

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

    /**
     * An intent without extras gives a new empty Bundle each time, so anything put into it is
     * lost.
     */
    val extras: Bundle
        get() = requireActivity().intent.extras ?: Bundle()

    abstract val title: String

    open val isWantSky: Boolean
        get() = photoData.landscapeInfo.manifest.defaultView.wantSky

    open val isPreviewReady: Boolean
        get() = hasPreview()

    /**
     * Whether the GL stage shows under the photo: when the sky is wanted.
     */
    val isStageEnabled: Boolean
        get() = isWantSky

    val isEditable: Boolean
        get() = isEditMode()

    /**
     * True exactly when hasChanges() is false, so an override of hasChanges changes this too.
     */
    val isCropEmpty: Boolean
        get() = !hasChanges()

    /**
     * The landscape whose horizon level is looked for.
     */
    val horizonConfig: LandscapeInfo?
        get() = photoData.landscapeInfo

    /**
     * Null once the fragment has no context; each access reads the preferences anew.
     */
    val prefs: Prefs?
        get() = context?.let { Prefs(it) }

    /**
     * The editor's settings: track_events (false: no analytics events from the editor).
     */
    class Prefs(context: Context) {
        /**
         * A missing key counts as true.
         */
        val trackEvents = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("track_events", true)
    }

    fun getEditor(): EditorActivity = host

    /**
     * Both the photo and its mask are needed.
     */
    fun hasPreview() = photoData.photo != null && photoData.mask != null

    /**
     * Leaves the editor, the landscape saved; byBack tells whether back left it.
     */
    fun closeEditor(byBack: Boolean) {
        AppLog.info(logTag, "closeEditor: byBack=%b", byBack)
        // byBack only goes to the log; both ways commit.
        navigator.commit()
    }

    fun showHint(section: ViewGroup, text: String) {
        section.removeAllViews()
        section.addView(TextView(section.context).also { it.text = text })
    }

    fun showProgress() = ViewUtils.setVisible(requireActivity().findViewById(R.id.progress), true)

    open fun hideProgress() = ViewUtils.setVisible(requireActivity().findViewById(R.id.progress), false)

    fun beforeLoad() = showProgress()

    fun onSetupMenu() = activity?.invalidateOptionsMenu()

    open fun releaseBitmaps() {}

    /**
     * Stops the screen's running view animations, as the user takes over.
     */
    fun stopAnimation() = view?.clearAnimation()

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
        // The base onBeforeFinish does nothing, so a subclass that accepts must commit or discard
        // itself.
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

    /**
     * The screen is ready: its title and menu are brought up to date, the progress hidden.
     */
    fun refreshToolbar() {
        // The progress is hidden only after the title is set.
        updateNavigation()
        hideProgress()
        activity?.invalidateOptionsMenu()
    }

    override fun onDestroyView() {
        // Bitmaps are released before the superclass tears the view down.
        releaseBitmaps()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Waits for layout so the view has its size. Skipped when the fragment was removed
        // meanwhile or the photo isn't loaded; the mask isn't checked here.
        ViewUtils.runWhenLaidOut(view) { if (isAdded && photoData.photo != null) onPhotoDataLoaded(photoData) }
    }
}
