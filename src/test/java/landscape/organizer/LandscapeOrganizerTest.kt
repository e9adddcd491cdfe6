/*
 * Tests the landscape organizer end to end on the real activity under Robolectric with native
 * graphics. Each list test starts with openList, which opens the main screen, copies a sample .yla
 * into the app's landscape directory, picks the "Landscapes" options item and waits frames until
 * user items finish loading. The row helper then lays the RecyclerView out and maps a landscape id
 * to its view holder. The screen field is shared by helpers and tests and closed after each test,
 * and yla is only set by openList, so any test reading it must call openList first.
 */
package landscape.organizer

import android.content.Intent
import android.view.MotionEvent
import android.view.Window
import androidx.appcompat.view.menu.MenuBuilder
import androidx.recyclerview.widget.RecyclerView
import app.landscape.MainScreen
import app.ocean.OceanLandscape
import landscape.model.ActionModeState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView
import yo.lib.gl.stage.landscape.photo.PhotoLandscape
import java.io.File
import java.time.Duration

/**
 * The landscape list as the main menu opens it over the main screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LandscapeOrganizerTest {
    private val screen = MainScreen()
    private lateinit var yla: File

    @After
    fun close() = screen.close()

    /**
     * Fills a fresh MenuBuilder through the activity's own onCreatePanelMenu, then selects the
     * first item whose title matches exactly; an unknown title makes first() throw, failing the
     * test. The closing frames call uses a condition that is already true.
     */
    private fun menu(title: String) {
        val activity = screen.controller.get()
        val menu = MenuBuilder(activity)
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, (0 until menu.size()).map { menu.getItem(it) }.first { it.title == title })
        screen.frames { true }
    }

    private fun openList(): LandscapeOrganizerFragment {
        screen.open()
        // The directory is created first so the copy has a target.
        yla = app.photo.copySample(LandscapeOrganizerViewModel.landscapeDir(screen.controller.get()).apply { mkdirs() }, "Garden.yla")
        menu("Landscapes")
        // The !! fails the test when the selection did not put an organizer on the main fragment.
        val organizer = screen.fragment.landscapeList.organizer()!!
        // Without this wait the adapter may not yet hold the user's row.
        screen.frames { !organizer.viewModel.loadingUserItems }
        return organizer
    }

    /**
     * The list is measured and laid out at 640 by 4000 so holders are bound for the rows the tests
     * look up. Adapter position 0 is the cover row read by coverBitmap, so a row's index in
     * adapter.rows is one less than its position; an id not in the rows gives -1 + 1 = 0, the
     * cover row.
     */
    private fun row(organizer: LandscapeOrganizerFragment, id: String): RecyclerView.ViewHolder {
        val list = organizer.requireView() as RecyclerView
        list.measure(0, 0)
        list.layout(0, 0, 640, 4000)
        val position = organizer.adapter.rows.indexOfFirst { it.item?.id == id } + 1
        return list.findViewHolderForAdapterPosition(position)!!
    }

    @Test
    fun theListShowsItsCategoriesAndRows() {
        val organizer = openList()
        // Category header rows have no item, so they contribute their category id instead.
        val rows = organizer.adapter.rows.map { it.type to (it.item?.id ?: it.category.id) }
        assertEquals(listOf(0 to "native", 2 to "ocean", 2 to "http://landscape.example/l/2866", 2 to "bay", 0 to "author", 7 to "author",
            2 to "file://" + yla.path, 3 to "author", 0 to "random", 5 to "#random"), rows)
    }

    @Test
    fun pickingALandscapeShowsItOnTheMainScreen() {
        val organizer = openList()
        // Kept to show that picking "ocean" while an ocean is shown still loads a new object.
        val before = screen.ocean()
        row(organizer, "ocean").itemView.performClick()
        // Waits on identity, not on id, since the id before and after is the same.
        screen.frames { it.landscapeController!!.host.landscape !== before }
        assertNotSame(before, screen.ocean())
        assertEquals("ocean", screen.ocean().info.id)
        // Picking a row also closes the organizer.
        screen.frames { it.landscapeList.organizer() == null }
        assertNull(screen.fragment.landscapeList.organizer())
    }

    @Test
    fun aUsersLandscapePickedInTheListIsShownAsPhotoLandscapeAlsoAtTheNextStart() {
        val organizer = openList()
        // runCatching covers frames where landscapeController is null and the !! throws; the check
        // passes only for a PhotoLandscape with the file's id whose container is attached to a
        // parent.
        fun shown(fragment: app.landscape.ui.MainFragment) = runCatching { fragment.landscapeController!!.host.landscape }.getOrNull()
            .let { it is PhotoLandscape && it.info.id == "file://" + yla.path && it.getContainer().parent != null }
        row(organizer, "file://" + yla.path).itemView.performClick()
        screen.frames(::shown)
        assertTrue(shown(screen.fragment))
        // Opening the screen again shows the pick was stored and restored at start.
        assertTrue(shown(screen.open(::shown)))
    }

    @Test
    fun aLandscapeOfTheLandscapeServerPickedInTheListIsDownloadedAndShownAsPhotoLandscape() {
        val organizer = openList()
        row(organizer, "http://landscape.example/l/2866").itemView.performClick()
        // The manifest name shows up only once the downloaded landscape has been read, so this
        // waits for the whole download.
        screen.frames { (it.landscapeController!!.host.landscape as? PhotoLandscape)?.info?.manifest?.name == "Landscape 2866" }
        // The shown id is the path of the downloaded file, not the catalogue URL.
        assertTrue(screen.fragment.landscapeController!!.host.landscape.info.id.endsWith("/2866/landscape.yla"))
    }

    @Test
    fun theTipsHighlightIsLaidOutOverTheWindowAndGoesAtATouch() {
        val organizer = openList()
        val activity = screen.controller.get()
        val window = activity.window.decorView as android.view.ViewGroup
        fun showcase() = (0 until window.childCount).map { window.getChildAt(it) }.filterIsInstance<MaterialShowcaseView>().singleOrNull()
        // Clicking the card starts the tips highlight.
        activity.findViewById<android.view.View>(yo.app.R.id.card).performClick()
        // Each frame moves the clock 20 ms so the highlight's delayed appearance can happen.
        screen.frames { ShadowSystemClock.advanceBy(Duration.ofMillis(20)); showcase() != null }
        assertEquals(window.width, showcase()!!.width)
        val time = android.os.SystemClock.uptimeMillis()
        // A down and an up at the same time and point make a single tap at (10, 10).
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) activity.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 10f, 10f, 0))
        assertNull(showcase())
        // Dismissing the highlight also hides the view model's overlay.
        assertFalse(organizer.viewModel.overlayState.value!!.visible)
    }

    @Test
    fun aFullVersionLandscapeIsLockedAndItsPickOffersItsUnlockUntilTheDialogCloses() {
        val organizer = openList()
        // A row counts as locked only when its lock icon is shown and has a drawable.
        fun locked(id: String) = row(organizer, id).itemView.findViewById<android.widget.ImageView>(yo.app.R.id.iv_locked).let { it.isShown && it.drawable != null }
        // "ocean" is free and "bay" is locked.
        assertEquals(listOf(false, true), listOf(locked("ocean"), locked("bay")))
        val before = screen.ocean()
        row(organizer, "bay").itemView.performClick()
        // Picking a locked landscape opens an AlertDialog instead of switching.
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // Collects the text of every shown TextView under the view, depth first.
        fun texts(v: android.view.View): List<String> = if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else listOfNotNull((v as? android.widget.TextView)?.takeIf { it.isShown }?.text?.toString())
        assertTrue(texts(dialog.window!!.decorView).containsAll(listOf("Unlock landscape", "\"Bay\" landscape is a part of Full Version. However, you can try it now.")))
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        screen.frames { true }
        assertFalse(dialog.isShowing)
        // After the positive button the same ocean object is still shown.
        assertSame(before, screen.ocean())
        screen.fragment.guideController.start()
        // The guide's start must appear in the log after the offer finished, so the guide waits
        // for the dialog to close.
        assertTrue(app.logging.AppLog.getLogText().substringAfter("finished LockedLandscapeOffer").contains("start "))
        // Nor does a start show it as the home landscape.
        screen.settings.edit().putString("home_landscape", "bay").commit()
        // commit writes the setting at once, before this restart reads it.
        screen.open()
        assertEquals("ocean", screen.ocean().info.id)
    }

    @Test
    fun actionModeEnablesTheMenuByPickAndDeletesSharesAndOpensProperties() {
        val organizer = openList()
        val controller = organizer.viewModel.actionModeController
        // state is read again after each action, as its value changes with the action mode.
        val state = controller.getActionModeState()
        // A long click starts action mode for that row.
        row(organizer, "ocean").itemView.performLongClick()
        // A catalogue landscape offers only share and delete.
        assertEquals(listOf(ActionModeState.SHARE, ActionModeState.DELETE), ActionModeState.ALL.filter { state.value.actions.hasAction(it) })
        // Sharing starts a chooser whose wrapped intent carries the landscape id as text, and ends
        // action mode.
        controller.getItemActionListener().onShareClick()
        val share = shadowOf(screen.controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals("ocean", share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        assertFalse(state.value.isActive)

        // The user's own landscape offers every action.
        row(organizer, "file://" + yla.path).itemView.performLongClick()
        assertEquals(ActionModeState.ALL.toList(), ActionModeState.ALL.filter { state.value.actions.hasAction(it) })
        var screenAsked: String? = null
        // Captures the screen extra of the intent the edit controller would launch.
        organizer.viewModel.editController.launchRequests.add { screenAsked = it!!.extras!!.getString("EXTRA_SCREEN") }
        controller.getItemActionListener().onPropertiesClick()
        assertEquals("properties", screenAsked)

        row(organizer, "file://" + yla.path).itemView.performLongClick()
        // Delete asks first; the file is removed only after onDeleteConfirmed.
        controller.getItemActionListener().onDeleteClick()
        assertEquals("Delete landscape \"Garden\"?", controller.getConfirmDialogState().value!!.message)
        controller.onDeleteConfirmed()
        // Deletion finishes asynchronously, so the test waits until both the file and its row are
        // gone.
        screen.frames { !yla.exists() && organizer.adapter.rows.none { it.item?.id == "file://" + yla.path } }
        assertFalse(yla.exists())
        assertTrue(organizer.adapter.rows.none { it.item?.id == "file://" + yla.path })
        assertFalse(state.value.isActive)
    }

    @Test
    fun theMainMenuOpensTheAmericanaPageAndTheListScrolledToALandscape() {
        screen.open()
        menu("Americana")
        // The part after '#' is cut off, so only the page URL is compared.
        assertEquals("http://landscape.example/l/americana", shadowOf(screen.controller.get()).nextStartedActivity.dataString!!.substringBefore('#'))
        menu("Landscapes")
        // Opening the list from the menu passes the landscape to scroll to and asks for it in the
        // middle.
        val extras = screen.fragment.landscapeList.organizer()!!.requireArguments()
        assertEquals("http://landscape.example/l/2866", extras.getString("extra_scroll_to_landscape"))
        assertTrue(extras.getBoolean("extra_scroll_to_middle"))
        // The requested landscape must be among the rows on screen.
        assertTrue(extras.getString("extra_scroll_to_landscape") in screen.shownRows(screen.fragment.landscapeList.organizer()!!))
        // Picking "Landscapes" again must not add a second organizer fragment.
        menu("Landscapes")
        assertEquals(1, screen.controller.get().supportFragmentManager.fragments.count { it is LandscapeOrganizerFragment })
    }

    @Test
    fun theMenuControllerRecordsTheUpgradeAsDone() {
        screen.open()
        // markUpgraded records its flag in the "features" preferences.
        app.landscape.ui.LandscapeMenuController(screen.fragment).markUpgraded()
        assertTrue(screen.controller.get().getSharedPreferences("features", 0).getBoolean("upgraded_to_2_29_10", false))
    }

    @Test
    fun rowsShowTheCatalogueThumbnailAndTheUsersLandscapeThumbnail() {
        val organizer = openList()
        // Reads the width of the bitmap in the row's picture, or null while no bitmap is set.
        fun width(id: String) = (row(organizer, id).itemView.findViewById<android.widget.ImageView>(yo.app.R.id.picture).drawable
            as? android.graphics.drawable.BitmapDrawable)?.bitmap?.width
        // Picasso hands its results to the main thread after a delay on the app's clock, which the frames let pass.
        screen.frames { ShadowSystemClock.advanceBy(Duration.ofMillis(20)); width("ocean") == 48 && width("file://" + yla.path) == 96 }
        // The catalogue thumbnail is 48 wide and the user's landscape thumbnail 96.
        assertEquals(listOf(48, 96), listOf(width("ocean"), width("file://" + yla.path)))
    }

    /**
     * Lays out the list as row does and reads the bitmap of the cover at adapter position 0, or
     * null before it is loaded.
     */
    private fun coverBitmap(organizer: LandscapeOrganizerFragment): android.graphics.Bitmap? {
        val list = organizer.requireView() as RecyclerView
        list.measure(0, 0)
        list.layout(0, 0, 640, 4000)
        val cover = list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.widget.ImageView>(yo.app.R.id.cover)
        return (cover.drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap
    }

    @Test
    fun theCoverRowLoadsTheCatalogueCoverFromTheFileServerAndAUsersPhoto() {
        val organizer = openList()
        // The catalogue cover is expected at the display's full height.
        val height = screen.controller.get().resources.displayMetrics.heightPixels
        screen.frames { coverBitmap(organizer) != null }
        val ocean = coverBitmap(organizer)!!
        assertEquals(height, ocean.height)
        // The top-left red channel is compared with a tolerance of 4.
        assertEquals(0x2a.toDouble(), android.graphics.Color.red(ocean.getPixel(0, 0)).toDouble(), 4.0)

        val sample = app.photo.copySample(yla.parentFile!!, "Sample.yla")
        // Making a second copied sample the home landscape and reloading switches the cover to the
        // user's photo.
        engine.Engine.getInstance().landscapeManager().setHomeLandscapeId("file://" + sample.path)
        organizer.viewModel.load()
        screen.frames { coverBitmap(organizer)?.width == 96 }
        // The user's photo cover keeps its 96 by 64 size rather than the display height.
        assertEquals(listOf(96, 64), coverBitmap(organizer)!!.let { listOf(it.width, it.height) })
    }
}
