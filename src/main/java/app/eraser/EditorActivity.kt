package app.eraser

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.photo.BitmapBackupManager
import app.photo.PhotoData
import app.preview.BasePreviewFragment
import app.preview.BlurFragment
import app.preview.CropFragment
import app.preview.HorizonLevelFragment
import app.preview.RotateFragment
import config.ExtraParamsStore
import i18n.Strings
import yo.app.R
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection
import yo.lib.mp.gl.landscape.model.LandscapeManifest
import java.io.File

/**
 * The photo editor: it holds the EraserViewModel and shows the screen that the view model's flow
 * asks for. Started with a photo's uri it makes a new landscape, starting at ROTATE; started with
 * a landscape's id and EXTRA_SCREEN it edits that landscape on that screen. The screens that have no
 * fragment (the eraser choice, the sky editor) are passed once the sky inference has given the
 * mask. The flow's end, or a screen's commit, saves the landscape and hands its uri back.
 */
class EditorActivity : AppCompatActivity() {
    lateinit var viewModel: EraserViewModel
    private val history = ArrayDeque<EditorScreen>()
    private var resumeSave = false

    val isEditMode: Boolean
        get() = intent.hasExtra("EXTRA_SCREEN")

    private val current: BasePreviewFragment?
        get() = supportFragmentManager.findFragmentById(R.id.editor_container) as BasePreviewFragment?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.editor_activity)
        viewModel = ViewModelProvider(this).get(EraserViewModel::class.java)
        viewModel.setExtras(intent.extras ?: Bundle())
        viewModel.screenEvent.add { screen -> screen?.let { show(it) } }
        viewModel.onScreenChanged = { show(it) }
        viewModel.onBackCallback = { back() }
        viewModel.onLoadResult = { onLoaded(it) }
        viewModel.onErrorCallback = { Toast.makeText(this, it?.text, Toast.LENGTH_LONG).show() }
        // Saved again once the user is signed in.
        viewModel.onSaveUnavailable = { if (ExtraParamsStore.authSession().isSignedIn()) viewModel.saveLandscape() }
        viewModel.onSaveFinished = { success -> if (success) finishSaved() }
        // saving may be null; only true shows the progress.
        viewModel.savingState.add { saving -> findViewById<View>(R.id.progress).visibility = if (saving == true) View.VISIBLE else View.GONE }
        // The view model outlives recreation: the listeners above are wired to the new activity,
        // but with a landscape already held nothing is loaded again.
        if (viewModel.landscape != null) return
        val restored = savedInstanceState?.getParcelable<PhotoData>("extra_photo_data")
        resumeSave = savedInstanceState?.getBoolean("extra_is_saving") ?: false
        // A screen saved by onSaveInstanceState wins over the launch extra.
        val screen = savedInstanceState?.getString("extra_screen") ?: intent.getStringExtra("EXTRA_SCREEN")
        // In edit mode the intent's data is read as a landscape id; an unknown id or a missing uri
        // finishes the activity.
        viewModel.landscape = restored ?: if (isEditMode) {
            PhotoData.fromLandscapeInfo(LandscapeInfoCollection.get(intent.data.toString()) ?: return finish())
        } else {
            newPhoto(intent.data ?: return finish())
        }
        viewModel.startLoad(MAX_PHOTO_SIZE, false)
        // first throws when no screen's id matches; ids are lowercase names, e.g. "sky_editor".
        if (screen != null) viewModel.screenEvent.setValue(EditorScreen.values().first { it.id() == screen }) else viewModel.showRotate()
    }

    private fun newPhoto(uri: Uri): PhotoData {
        // Put in the collection under the fixed id "#temp" before its manifest is set.
        val info = LandscapeInfo("#temp")
        LandscapeInfoCollection.put(info)
        info.manifest = LandscapeManifest()
        info.manifest.type = "picture"
        info.manifest.defaultView.setOutlineBlurRequired(true)
        return PhotoData(info, uri)
    }

    private fun onLoaded(data: PhotoData?) {
        if (data == null) {
            Toast.makeText(this, viewModel.getError()?.message ?: "Error", Toast.LENGTH_LONG).show()
            return finish()
        }
        viewModel.landscape = data
        // The manifest keeps the full size, as the photo is loaded downsampled: 1000 x 750 at
        // sample size 4 gives 4000 x 3000.
        data.landscapeInfo.manifest.width = data.photo.width * data.sampleSize
        data.landscapeInfo.manifest.height = data.photo.height * data.sampleSize
        // A save that was under way when the activity went down is run again once the photo is
        // back.
        if (resumeSave) viewModel.saveLandscape() else viewModel.screenEvent.value?.let { show(it) }
    }

    /**
     * Shows the screen's fragment once the photo is loaded; a screen without one is passed.
     */
    private fun show(screen: EditorScreen) {
        // Nothing is shown until the photo is loaded; onLoaded then shows the screen that is
        // waiting.
        if (viewModel.landscape?.photo == null) return
        val fragment: BasePreviewFragment = when (screen) {
            EditorScreen.ROTATE -> RotateFragment()
            EditorScreen.ERASER_CHOICE, EditorScreen.SKY_EDITOR -> return passSkyScreen(screen)
            EditorScreen.HORIZON_LEVEL -> HorizonLevelFragment()
            EditorScreen.CROP -> CropFragment()
            EditorScreen.OUTLINE -> BlurFragment()
            EditorScreen.PROPERTIES -> return viewModel.saveLandscape()
        }
        // Showing the top screen again, as back does, does not add it twice.
        if (history.lastOrNull() != screen) history.addLast(screen)
        supportFragmentManager.beginTransaction().replace(R.id.editor_container, fragment).commit()
    }

    /**
     * Goes on from a sky screen once the running sky inference is done; without a mask the user is
     * back on the rotate screen, which asks for it again.
     */
    private fun passSkyScreen(screen: EditorScreen) {
        if (viewModel.isSkyInferenceRunning()) {
            // Checked again once the running inference finishes.
            viewModel.requestServerSkyInference().onFinishSignal.add { passSkyScreen(screen) }
            return
        }
        if (viewModel.landscape?.mask == null) {
            Toast.makeText(this, viewModel.getError()?.message ?: "No sky found", Toast.LENGTH_LONG).show()
            // History is cleared so that back from the rotate screen discards the editor instead
            // of going to a sky screen.
            history.clear()
            return viewModel.showRotate()
        }
        viewModel.onForwardClick(screen)
    }

    /**
     * Forward from the screen: the next one, or the save at the flow's end.
     */
    fun navigateTo(screen: EditorScreen) {
        current?.onCropDismissed()
        // CROP ends the flow here: the landscape is saved instead of moving forward.
        if (screen == EditorScreen.CROP) viewModel.saveLandscape() else viewModel.onForwardClick(screen)
    }

    fun commit() {
        current?.onCropDismissed()
        viewModel.saveLandscape()
    }

    /**
     * The action bar's home button: back, or the editor is done.
     */
    fun showBack() = supportActionBar?.setDisplayHomeAsUpEnabled(true)

    fun showDone() = supportActionBar?.setDisplayHomeAsUpEnabled(false)

    fun showEmpty() = Toast.makeText(this, Strings.get("No preview"), Toast.LENGTH_LONG).show()

    override fun onSupportNavigateUp(): Boolean {
        @Suppress("DEPRECATION")
        onBackPressed()
        return true
    }

    fun discard() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    private fun back() {
        val screen = history.removeLastOrNull() ?: return discard()
        viewModel.onScreenLeft(screen)
        // The screen below is shown again through screenEvent; with none left the editor is
        // discarded.
        history.lastOrNull()?.let { viewModel.screenEvent.setValue(it) } ?: discard()
    }

    @Deprecated("The editor's screens take the back press first")
    override fun onBackPressed() {
        // The fragment takes the back press first; only when it does not return true does the view
        // model handle it.
        if (current?.onBackPressed() != true) viewModel.handleBackPressed()
    }

    private fun finishSaved() {
        val info = viewModel.landscape!!.landscapeInfo
        // A saved local file is returned as a file uri; otherwise the landscape's id is parsed as
        // the uri.
        val uri = info.localPath?.let { Uri.fromFile(File(it)) } ?: Uri.parse(info.id)
        setResult(Activity.RESULT_OK, Intent().setData(uri).putExtra("extra_has_changes", true).putExtra("param_landscape_updated", true))
        finish()
    }

    /**
     * A copy of the mask is backed up (the backup recycles what it is given), as the photo is read
     * again from its source when the editor comes back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val mask = viewModel.landscape?.mask
        if (mask != null) BitmapBackupManager.getInstance(this).backup("mask", mask.copy(mask.config, false))
        // Whether a mask was backed up is saved with the state.
        viewModel.saveInstanceState(outState, mask != null)
        // The top screen is saved so that onCreate opens it again.
        history.lastOrNull()?.let { outState.putString("extra_screen", it.id()) }
    }

    companion object {
        /**
         * The size limit passed to startLoad; onLoaded scales the manifest back up by the sample
         * size.
         */
        const val MAX_PHOTO_SIZE = 2048
    }
}
