/*
 * Drives the photo editor end to end under Robolectric with native graphics, against a local
 * SkyServer that returns the sky mask. Each test instance starts its own server, stores its
 * address and writes a 40x30 JPEG to the app's files. editor opens EditorActivity on that photo,
 * or on a given intent or saved state, and waits for both the mask and a laid-out rotate screen.
 * screen waits for a given screen, next presses that screen's forward control, organizer hosts the
 * organizer fragment, and answer replies to an activity's last start. EditorRulesTest checks
 * EraserViewModel on its own, with no activity.
 */
package app.eraser

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import app.photo.PhotoData
import app.preview.BasePreviewFragment
import app.preview.BlurFragment
import app.preview.CropFragment
import app.preview.HorizonLevelFragment
import app.preview.RotateFragment
import com.google.android.material.slider.Slider
import yo.skyeraser.ui.view.PreviewPhotoView
import landscape.organizer.LandscapeOrganizerFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import server.SkyServer
import yo.app.R
import java.io.File

/**
 * The photo editor as the organizer starts it: a photo (blue sky over green land below row 18)
 * picked or shot, the sky found by the sky-inference stand-in, the editor's screens, the save.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoEditorTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so each test has its own server; close stops it.
     */
    private val sky = SkyServer.start()
    private val photo = File(context.filesDir, "photo.jpg")

    init {
        // commit writes at once, so the address is stored before any activity is built.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("sky_server", sky.url).commit()
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            // The whole bitmap gets the sky colour, then rows 18 to 29 get the land colour, so
            // rows 0 to 17 stay sky.
            drawColor(0xff6fa8dc.toInt())
            drawRect(0f, 18f, 40f, 30f, Paint().apply { color = 0xff38761d.toInt() })
        }
        photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
    }

    @After
    fun close() = sky.stop()

    /**
     * Polls for up to 10 seconds, running the main looper's queued tasks every 5 ms, then asserts,
     * so a timeout fails the test here.
     */
    private fun until(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(condition())
    }

    private fun editor(saved: Bundle? = null, intent: Intent = Intent(context, EditorActivity::class.java).setData(Uri.fromFile(photo))): ActivityController<EditorActivity> {
        // A saved bundle goes to setup(saved), which recreates the activity from it.
        val controller = Robolectric.buildActivity(EditorActivity::class.java, intent).let { if (saved == null) it.setup() else it.setup(saved) }
        // Waits for both the mask from the server and a laid-out rotate screen, so each test
        // starts there.
        until { controller.get().viewModel.landscape?.mask != null && rotate(controller.get())?.view?.isLaidOut == true }
        return controller
    }

    /**
     * null when the container shows any other screen.
     */
    private fun rotate(activity: EditorActivity) = activity.supportFragmentManager.findFragmentById(R.id.editor_container) as? RotateFragment

    /**
     * The editor's screen, once it is of the class and laid out.
     */
    private fun <T : BasePreviewFragment> screen(activity: EditorActivity, type: Class<T>): T {
        // The fragment is looked up on every poll because each screen change replaces it.
        until { type.isInstance(activity.supportFragmentManager.findFragmentById(R.id.editor_container)) &&
            activity.supportFragmentManager.findFragmentById(R.id.editor_container)!!.view?.isLaidOut == true }
        return type.cast(activity.supportFragmentManager.findFragmentById(R.id.editor_container))!!
    }

    /**
     * The forward control sits in a different place on each screen: rotate's own button, a button
     * inside crop_view_container on crop, and one inside bottom_container elsewhere. When the
     * container holds no such button, the container itself is clicked.
     */
    private fun next(fragment: BasePreviewFragment) =
        fragment.requireView().findViewById<View>(if (fragment is RotateFragment) R.id.button else if (fragment is CropFragment) R.id.crop_view_container else R.id.bottom_container)
            .let { it.findViewById<View>(R.id.button) ?: it }.performClick()

    private fun organizer(): Pair<AppCompatActivity, LandscapeOrganizerFragment> {
        // Granted so that browsing picks a photo at once; a test may deny it afterwards.
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val organizer = LandscapeOrganizerFragment()
        // commitNow, so the fragment and its view model exist before the wait.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, organizer).commitNow()
        until { !organizer.viewModel.loadingUserItems }
        return activity to organizer
    }

    /**
     * The started intent, answered with the result.
     */
    private fun answer(activity: Activity, resultCode: Int, data: Intent?): Intent {
        // Takes the started intent off the queue, so the next call sees the following start.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        return started.intent
    }

    @Test
    fun aCameraShotGoesToTheEditorAndAsksForItsRemoval() {
        // FileProvider keeps the roots that it first read in this process, another test's folders.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        val (activity, organizer) = organizer()
        organizer.viewModel.onCameraClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        // The camera is asked to write into a content URI.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
        val output = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content", output.scheme)
        // RESULT_OK with no data: the shot is already at the output URI.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        val edit = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(output, edit.data)
        assertTrue(edit.getBooleanExtra("extra_is_camera_photo", false))
        // A camera shot carries no extra_params bundle but asks the editor to remove the source.
        assertTrue(edit.getBundleExtra("extra_params") == null && edit.getBooleanExtra("param_remove_source", false))
    }

    @Test
    fun withoutTheStoragePermissionTheGalleryWaitsForIt() {
        val (activity, organizer) = organizer()
        shadowOf(context).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        organizer.viewModel.onBrowseForPhotoClick()
        val asked = shadowOf(activity).lastRequestedPermission
        // Robolectric records the permission request as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).nextStartedActivityForResult.intent.action)
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        // -1 is PERMISSION_DENIED, so nothing starts; 0 is PERMISSION_GRANTED, after which the
        // gallery pick starts.
        organizer.onRequestPermissionsResult(1, asked.requestedPermissions, intArrayOf(-1))
        assertEquals(null, shadowOf(activity).peekNextStartedActivityForResult())
        organizer.onRequestPermissionsResult(1, asked.requestedPermissions, intArrayOf(0))
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun theSkyInferenceMasksTheSky() {
        val landscape = editor().get().viewModel.landscape!!
        val mask = landscape.mask!!
        // The mask has the photo's size; a pixel in the sky rows is masked and a land pixel has
        // zero alpha.
        assertEquals(40 to 30, mask.width to mask.height)
        assertEquals(0xFFDC0000.toInt(), mask.getPixel(20, 5))
        assertEquals(0, mask.getPixel(20, 25) ushr 24)
        val view = landscape.landscapeInfo.manifest.defaultView
        assertTrue(view.wantSky && view.wasSkyAutoMasked)
    }

    @Test
    fun rotatingTurnsThePhoto() {
        val activity = editor().get()
        val fragment = rotate(activity)!!
        // Turning right once gives 90 and shows the photo 30 wide by 40 high.
        fragment.requireView().findViewById<View>(R.id.rotate_right).performClick()
        assertEquals(90, activity.viewModel.landscape!!.landscapeInfo.manifest.defaultView.rotation)
        val shown = (fragment.requireView().findViewById<ImageView>(R.id.image).drawable as BitmapDrawable).bitmap
        assertEquals(30 to 40, shown.width to shown.height)
        assertTrue(fragment.isChanged())
    }

    @Test
    fun theFlowGoesForwardPastTheSkyScreensAndBackOut() {
        val editor = editor().get()
        val seen = mutableListOf<EditorScreen?>()
        editor.viewModel.screenEvent.add { seen.add(it) }
        next(rotate(editor)!!)
        // The editor passes each sky screen from within its dispatch: the last value comes first.
        assertEquals(listOf(EditorScreen.HORIZON_LEVEL, EditorScreen.SKY_EDITOR, EditorScreen.ERASER_CHOICE), seen)
        // The screen left showing is the horizon level; back from it skips the sky screens and
        // returns to rotate, and back again finishes the editor as canceled.
        screen(editor, HorizonLevelFragment::class.java)
        editor.onBackPressed()
        screen(editor, RotateFragment::class.java)
        editor.onBackPressed()
        assertTrue(editor.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).resultCode)
    }

    @Test
    fun theHorizonLevelIsDraggedIntoTheManifest() {
        val editor = editor().get()
        next(rotate(editor)!!)
        val view = screen(editor, HorizonLevelFragment::class.java).requireView().findViewById<PreviewPhotoView>(R.id.preview_view)
        val manifest = { editor.viewModel.landscape!!.landscapeInfo.manifest.defaultView }
        // Before any drag the manifest holds 15.
        assertEquals(15, manifest().horizonLevel)
        val rect = view.getPhotoRect()
        // 40% of the way down the shown photo is 0.4 * 30 = 12 photo rows, by the view's
        // conversion of the touch y.
        val y = rect.top + rect.height() * 0.4f
        // A press and a release at that point; afterwards the manifest holds the whole-number
        // level 12.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { view.onTouchEvent(MotionEvent.obtain(0, 0, it, rect.centerX(), y, 0)) }
        assertEquals(12, manifest().horizonLevel)
    }

    @Test
    fun theSkyEdgeBlurGoesIntoTheManifest() {
        val editor = editor().get()
        // showOutline leads to the blur screen; the test also waits for its blur container to be
        // shown before moving the slider.
        editor.viewModel.showOutline()
        val blur = screen(editor, BlurFragment::class.java)
        until { blur.requireView().findViewById<View>(R.id.blur_container).isShown }
        blur.requireView().findViewById<Slider>(R.id.blur_radius).value = 0.5f
        // Leaving the blur screen for OUTLINE stores the slider's radius in the manifest; the test
        // then waits for the horizon-level screen.
        editor.navigateTo(EditorScreen.OUTLINE)
        assertEquals(0.5f, editor.viewModel.landscape!!.landscapeInfo.manifest.defaultView.maskBlurRadius)
        screen(editor, HorizonLevelFragment::class.java)
    }

    @Test
    fun theStateIsSavedAndRestored() {
        val first = editor()
        // Turning left once from 0 gives 270.
        rotate(first.get())!!.requireView().findViewById<View>(R.id.rotate_left).performClick()
        val state = Bundle()
        first.saveInstanceState(state)
        // The saved PhotoData is flagged as backed up.
        assertTrue(state.getParcelable<PhotoData>("extra_photo_data")!!.isBackedUp)
        val restored = editor(state).get().viewModel.landscape!!
        // Both rotation and mask survive in the recreated editor.
        assertEquals(270, restored.landscapeInfo.manifest.defaultView.rotation)
        assertEquals(0xFFDC0000.toInt(), restored.mask!!.getPixel(20, 5))
    }

    @Test
    fun theFlowEndsInASavedLandscapeThatTheOrganizerLists() {
        val (activity, organizer) = organizer()
        organizer.viewModel.onBrowseForPhotoClick()
        // The gallery pick is answered with the test photo's file URI.
        assertEquals(Intent.ACTION_PICK, answer(activity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo))).action)
        val edit = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(EditorActivity::class.java.name, edit.component!!.className)
        assertEquals(Uri.fromFile(photo), edit.data)
        // The default of true makes this fail when the extra is absent.
        assertFalse(edit.getBooleanExtra("extra_is_camera_photo", true))
        val editor = editor(intent = edit).get()
        next(rotate(editor)!!)
        next(screen(editor, HorizonLevelFragment::class.java))
        next(screen(editor, CropFragment::class.java))
        until { editor.isFinishing }
        // The editor's result is handed to the organizer by hand, as if returned to its start.
        shadowOf(activity).receiveResult(edit, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        // The organizer then lists the saved landscape, whose id ends in /p1.yla.
        until { organizer.adapter.rows.any { it.item?.id?.endsWith("/p1.yla") == true } }
    }
}

/**
 * The rules under the editor's jobs.
 */
@RunWith(RobolectricTestRunner::class)
class EditorRulesTest {
    @Test
    fun theFlowRunsInItsOrderAndHasNoScreenAfterCrop() {
        val model = EraserViewModel()
        val seen = mutableListOf<EditorScreen?>()
        model.screenEvent.add { seen.add(it) }
        // Forward from HORIZON_LEVEL leads to CROP and forward from OUTLINE to HORIZON_LEVEL;
        // forward from CROP throws.
        listOf(EditorScreen.HORIZON_LEVEL, EditorScreen.OUTLINE).forEach { model.onForwardClick(it) }
        assertEquals(listOf(EditorScreen.CROP, EditorScreen.HORIZON_LEVEL), seen)
        assertTrue(runCatching { model.onForwardClick(EditorScreen.CROP) }.isFailure)
    }

    @Test
    fun editingAnAutoMaskedSkyStartsOverWithoutTheMask() {
        val info = yo.lib.mp.gl.landscape.model.LandscapeInfo("#temp", yo.lib.mp.gl.landscape.model.LandscapeManifest())
        val photoData = PhotoData(info, Uri.parse("file:///photo.jpg"))
        photoData.photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        // The server mask is applied first, then a horizon of 3 is set on the manifest.
        EraserViewModel.applyServerSkyMask(photoData, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888))
        info.manifest.defaultView.horizonLevel = 3
        val model = EraserViewModel()
        model.landscape = photoData
        var screen: EditorScreen? = null
        model.onScreenChanged = { screen = it }
        // Editing replaces the PhotoData with a new one that has no mask but the same photo
        // bitmap, with the sky still wanted, the auto-mask flag off and the horizon kept; the
        // screen goes to SKY_EDITOR.
        model.navigateToEdit()
        val edited = model.landscape!!
        assertEquals(EditorScreen.SKY_EDITOR, screen)
        assertTrue(edited !== photoData && edited.mask == null && edited.photo === photoData.photo)
        val view = edited.landscapeInfo.manifest.defaultView
        assertTrue(view.wantSky && !view.wasSkyAutoMasked && view.horizonLevel == 3)
    }

    @Test
    fun withSignInRequiredTheSaveWaitsForIt() {
        val settings = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
        // With auth_enabled set, this save is refused: onSaveUnavailable runs once and no save is
        // left running.
        settings.edit().putBoolean("auth_enabled", true).commit()
        val model = EraserViewModel()
        model.landscape = PhotoData(yo.lib.mp.gl.landscape.model.LandscapeInfo("#temp", yo.lib.mp.gl.landscape.model.LandscapeManifest()), Uri.parse("file:///photo.jpg"))
        var unavailable = 0
        model.onSaveUnavailable = { unavailable++ }
        model.saveLandscape()
        assertEquals(1, unavailable)
        assertFalse(model.isSaveRunning)
    }
}
