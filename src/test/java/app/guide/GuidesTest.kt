/*
 * Drives the main screen's guides under Robolectric. Each test opens the screen through MainScreen
 * and moves time with the main looper's idleFor and GL frames. It then feeds touches or HUD button
 * motions, and reads the HUD's labels and the latest shown dialog. Guides share state through
 * FeatureUtils flags, FeatureSchedule entries and the settings and showcase preferences. Tests set
 * these before open(), so the guide picked at start is the one under test.
 */
package app.guide

import android.app.Dialog
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import app.landscape.MainScreen
import app.landscape.ui.MainFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import rs.lib.gl.ui.TextLabel
import settings.FeatureSchedule
import settings.FeatureUtils
import yo.app.R
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GuidesTest {
    /**
     * One screen per test. Its constructor writes the server urls and a home id into settings, so
     * a test that needs no home removes home_id after it is built.
     */
    private val screen = MainScreen()

    /**
     * Stops the activity and both servers after each test. The screen's close first frames until a
     * landscape is shown.
     */
    @After
    fun close() = screen.close()

    /**
     * Opens the screen, then frames until the ocean landscape is shown, so guides that start on
     * the shown landscape find it in place.
     */
    private fun open(): MainFragment {
        screen.open()
        screen.ocean()
        return screen.fragment
    }

    /**
     * Moves the main looper's clock on by ms, running whatever falls due, then draws one frame (a
     * condition of true ends the loop after one pass) so timed guide steps reach the HUD.
     */
    private fun later(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        screen.frames { true }
    }

    /**
     * Sends a horizontal drag at y 300: down, a move to the midpoint, a move to x2, then up, all
     * with one timestamp. A frame is drawn after each event so the GL side handles it before the
     * next one; for example, 600 to 100 passes through 350.
     */
    private fun drag(fragment: MainFragment, x1: Float, x2: Float) {
        val time = SystemClock.uptimeMillis()
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to x1, MotionEvent.ACTION_MOVE to (x1 + x2) / 2, MotionEvent.ACTION_MOVE to x2, MotionEvent.ACTION_UP to x2)) {
            fragment.glView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, 300f, 0))
            screen.frames { true }
        }
    }

    /**
     * The hint is the HUD's first TextLabel with no name, so named labels are skipped; null means
     * no hint is shown.
     */
    private fun hint(fragment: MainFragment) = fragment.hud!!.children.filterIsInstance<TextLabel>().firstOrNull { it.name == null }?.getText()

    @Test
    fun firstRunTimeSwipeTutorialCompletesAfterTwoLongSwipesAndLive() {
        // After 5 s the first hint shows. Each leftward drag of 500 units (600 to 100) moves the
        // tutorial on, and LIVE then completes it.
        val fragment = open()
        later(5000)
        assertEquals("Swipe the screen to see weather changes over time", hint(fragment))
        drag(fragment, 600f, 100f)
        assertEquals("And one more time", hint(fragment))
        drag(fragment, 600f, 100f)
        assertEquals("Press the 'LIVE' button to return to current time", hint(fragment))
        val live = fragment.hud!!.getLiveButtonView()
        // The finger points 35 units in from the button's left edge.
        val finger = fragment.hud!!.children.filterIsInstance<rs.lib.mp.pixi.Sprite>().single()
        // The 35 units are UI units, so they are scaled by the stage's UI manager scale before the
        // compare, which allows 0.5 either way.
        assertEquals(live.x + 35 * fragment.hud!!.stage.uiManager.scale, finger.x, 0.5f)
        // A touch END on the button counts as a tap. The 2100 ms after it let the tutorial's end
        // run before the checks.
        live.motion(rs.lib.mp.pixi.TouchEvent(rs.lib.mp.pixi.TouchEvent.END, 0f, 0f))
        later(2100)
        assertTrue(FeatureUtils.isTutorialComplete())
        assertEquals(null, hint(fragment))
    }

    @Test
    fun withoutAHomeTheLocationButtonShowsUntilAPlaceIsFoundThenTheTutorialComes() {
        // Removing home_id after MainScreen's init makes the location search guide come before the
        // time-swipe tutorial.
        screen.settings.edit().remove("home_id").commit()
        val fragment = open()
        screen.frames { hudButton(it, "location") != null }
        assertEquals("Location", (hudButton(fragment, "location")!!.content as TextLabel).getText())
        later(5000)
        assertEquals(null, hint(fragment))
        // Putting a found place into the location info store is what ends the search. Five seconds
        // later the location button is gone and the tutorial's first hint shows.
        val place = geo.LocationInfo("51.51,-0.13", "London", geo.LocationInfo.EarthPosition(51.51, -0.13))
        engine.Engine.getInstance().store().userStore().locationInfoStore().put(51.51, -0.13, 0.0, 10f, place)
        later(5000)
        assertEquals(null, hudButton(fragment, "location"))
        assertEquals("Swipe the screen to see weather changes over time", hint(fragment))
    }

    @Test
    fun aTappedLocationButtonComesBackOnTheGuidesTimer() {
        val fragment = open()
        // The guide starts on the shown landscape, as when the showcase is read after it.
        screen.settings.edit().remove("home_id").commit()
        // The guide is built and started by hand on the fragment's guide controller, and it is
        // stopped at the end before @After closes the screen.
        val guide = InitialLocationSearchGuide(fragment.guideController).apply { start() }
        screen.frames { hudButton(it, "location") != null }
        // The tap hides the button. With no place found, the guide's timer brings it back within
        // the 5 s that follow.
        hudButton(fragment, "location")!!.motion(rs.lib.mp.pixi.TouchEvent(rs.lib.mp.pixi.TouchEvent.END, 0f, 0f))
        screen.frames { hudButton(it, "location") == null }
        later(5000)
        screen.frames { hudButton(it, "location") != null }
        assertNotNull(hudButton(fragment, "location"))
        guide.stop()
    }

    @Test
    fun shortSwipesDoNotCount() {
        val fragment = open()
        later(5000)
        // This drag covers only 50 units (300 to 250), so the first hint stays, showing the drag
        // did not count as a swipe.
        drag(fragment, 300f, 250f)
        assertEquals("Swipe the screen to see weather changes over time", hint(fragment))
    }

    /**
     * Returns the latest dialog Robolectric has recorded, and fails the test unless that dialog is
     * still showing.
     */
    private fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()!!.also { assertTrue(it.isShowing) }

    @Test
    fun saleDialogGetFullVersionOpensTheStoreThatSellsNothing() {
        // With the tutorial marked done, the sale dialog is the guide shown on open, and no HUD
        // hint shows under it.
        FeatureUtils.setTimeSwipeTutorialComplete(true)
        val fragment = open()
        val sale = latestDialog()
        assertEquals("Sale! 30% off", sale.findViewById<TextView>(R.id.sale).text)
        assertEquals(null, hudHint(fragment))
        // Get full version goes to the store. Idling lets that flow finish with a message that
        // nothing was bought, and the sale is then no longer due.
        sale.findViewById<Button>(R.id.add_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(sale.isShowing)
        assertTrue(latestDialog().findViewById<TextView>(android.R.id.message).text.contains("nothing was bought"))
        assertFalse(FeatureSchedule.isDue("sale"))
        // The sale has ended: the screen's next start brings the next due guide.
        screen.controller.pause().stop().restart().resume()
        // The 100 ms let the restarted screen show the next due guide, the random landscape offer.
        later(100)
        assertEquals("Random landscape", latestDialog().findViewById<TextView>(R.id.title).text)
    }

    @Test
    fun saleRemindMeLaterDoublesTheInterval() {
        FeatureUtils.setTimeSwipeTutorialComplete(true)
        // The interval is read before open. Cancelling the sale dialog with its alert checkbox
        // checked turns an interval w into 2w and leaves the sale not due.
        val week = FeatureSchedule.getInterval("sale")
        open()
        val sale = latestDialog()
        assertTrue(sale.findViewById<CheckBox>(R.id.alert_checkbox).isChecked)
        sale.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2 * week, FeatureSchedule.getInterval("sale"))
        assertFalse(FeatureSchedule.isDue("sale"))
    }

    @Test
    fun temperatureReminderShowsWhenNotificationsAreOffAndComesBackLater() {
        FeatureUtils.setTimeSwipeTutorialComplete(true)
        // A next time of -1 for the sale keeps the sale dialog from being the one shown on open,
        // here and in the tests below.
        FeatureSchedule.setNextTime("sale", -1)
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // Turning notifications off through the NotificationManager shadow is what brings the
        // temperature reminder.
        shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).setNotificationsEnabled(false)
        open()
        val dialog = latestDialog() as androidx.appcompat.app.AlertDialog
        assertNotNull(dialog.findViewById<CheckBox>(R.id.alert_checkbox))
        dialog.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(FeatureSchedule.isDue("temperatureNotificationMissing"))
        // Dismissing the reminder sets its interval to 2 * 60 * 60 * 1000 = 7,200,000 ms, two
        // hours, and leaves it not due.
        assertEquals(2 * 60 * 60 * 1000L, FeatureSchedule.getInterval("temperatureNotificationMissing"))
    }

    @Test
    fun menuWelcomeShowsTheEggHuntThenTheTipsAndTheControllerHearsTheirEnd() {
        FeatureUtils.setTimeSwipeTutorialComplete(true)
        FeatureSchedule.setNextTime("sale", -1)
        val fragment = open()
        // The options ask for the welcome, the tips and autoplay. The welcome comes as the egg
        // hunt dialog, and the stage context's dialogShown flag is true while it shows and false
        // after OK.
        fragment.guideController.start(GuideOptions(fragment.guideController).apply { showWelcome = true; showTips = true; autoPlay = true })
        shadowOf(Looper.getMainLooper()).idle()
        val welcome = latestDialog()
        assertEquals("Easter egg hunt", welcome.findViewById<TextView>(R.id.title).text)
        assertTrue(fragment.hud!!.getLandscapeContext().stageContext.dialogShown)
        welcome.findViewById<Button>(R.id.ok_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(welcome.isShowing)
        assertFalse(fragment.hud!!.getLandscapeContext().stageContext.dialogShown)
        // The tips show on the HUD as a button named collection-dialog and are closed by the one
        // named collection-dialog-close.
        screen.frames { hudButton(it, "collection-dialog") != null }
        assertEquals("Landscape collection", (hudButton(fragment, "collection-dialog")!!.content as TextLabel).getText())
        hudButton(fragment, "collection-dialog-close")!!.motion(rs.lib.mp.pixi.TouchEvent(rs.lib.mp.pixi.TouchEvent.END, 0f, 0f))
        later(100)
        // The tip's close opened the landscape list; a landscape picked there ends the run.
        fragment.landscapeList.onResult(android.content.Intent().setData(android.net.Uri.parse("ocean")))
        // A next time of 0 makes the sale due again. Starting the controller then shows the sale,
        // which depends on the controller having heard that the earlier run ended.
        FeatureSchedule.setNextTime("sale", 0)
        fragment.guideController.start()
        assertTrue(latestDialog().findViewById<TextView>(R.id.sale).text.startsWith("Sale!"))
    }

    /**
     * Sends a vertical drag at one x: down at y1, a single move to y2, then up. When y1 equals y2
     * it acts as a tap.
     */
    private fun vdrag(fragment: MainFragment, x: Float, y1: Float, y2: Float) {
        val time = SystemClock.uptimeMillis()
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to y1, MotionEvent.ACTION_MOVE to y2, MotionEvent.ACTION_UP to y2)) {
            fragment.glView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
            screen.frames { true }
        }
    }

    /**
     * Unlike hint, the HUD-swipe overlay's text is the TextLabel inside the first unnamed HUD
     * Button, or null if there is none.
     */
    private fun hudHint(fragment: MainFragment) =
        fragment.hud!!.children.filterIsInstance<rs.lib.gl.ui.Button>().firstOrNull { it.name == null }?.let { (it.content as TextLabel).getText() }

    @Test
    fun hudSwipeOverlayFollowsTheTapAndTheDragUpAndFinishes() {
        FeatureUtils.setTimeSwipeTutorialComplete(true)
        FeatureSchedule.setNextTime("sale", -1)
        // The random offer is marked as made and the showcase's native flag is set. With the sale
        // also held back, the HUD-swipe overlay is what comes first.
        FeatureSchedule.setRandomOffered(true)
        noNewLandscapes()
        val fragment = open()
        screen.frames { hudHint(it) != null }
        assertEquals("Tap the temperature to reveal weather information", hudHint(fragment))
        val folder = fragment.hud!!.getHeader().inspectorFolder
        // Taps land 2 units inside the inspector folder's top-left corner, turned from its
        // parent's coordinates into global ones.
        val at = folder.parent.localToGlobal(rs.lib.mp.pixi.Point(folder.x + 2, folder.y + 2), rs.lib.mp.pixi.Point())
        vdrag(fragment, at.x, at.y, at.y)
        assertTrue(fragment.hud!!.getSwipeHud().isExpanded())
        assertEquals("To hide weather information, drag it upwards", hudHint(fragment))
        // This drag starts 10 below the tap point and ends 100 above it. That is enough to
        // collapse the overlay and mark the swipe down done.
        vdrag(fragment, at.x, at.y + 10, at.y - 100)
        assertFalse(fragment.hud!!.getSwipeHud().isExpanded())
        assertEquals(null, hudHint(fragment))
        assertTrue(FeatureUtils.isHudSwipeDownDone())
    }

    @Test
    fun hudSwipeCloseButtonComesAfterTheWaitAndClosesTheOverlayForGood() {
        FeatureUtils.setTimeSwipeTutorialComplete(true)
        FeatureSchedule.setNextTime("sale", -1)
        FeatureSchedule.setRandomOffered(true)
        noNewLandscapes()
        val fragment = open()
        screen.frames { hudHint(it) != null }
        val folder = fragment.hud!!.getHeader().inspectorFolder
        val at = folder.parent.localToGlobal(rs.lib.mp.pixi.Point(folder.x + 2, folder.y + 2), rs.lib.mp.pixi.Point())
        vdrag(fragment, at.x, at.y, at.y)
        // The close button is in the HUD from the start but hidden. Frames run until it shows, and
        // a tap on it closes the overlay.
        val close = fragment.hud!!.children.filterIsInstance<rs.lib.gl.ui.Button>().first { it.name == "close-button" }
        assertFalse(close.isVisible)
        screen.frames { close.isVisible }
        assertTrue(close.isVisible)
        close.motion(rs.lib.mp.pixi.TouchEvent(rs.lib.mp.pixi.TouchEvent.END, 0f, 0f))
        later(100)
        assertEquals(null, hudHint(fragment))
        assertTrue(FeatureUtils.isHudSwipeClosed())
        // Opening the screen again shows that the closed overlay does not return.
        screen.open()
        screen.ocean()
        assertEquals(null, hudHint(screen.fragment))
    }

    /**
     * Finds a HUD Button by name, or gives null when none has that name.
     */
    private fun hudButton(fragment: MainFragment, name: String) =
        fragment.hud!!.children.filterIsInstance<rs.lib.gl.ui.Button>().firstOrNull { it.name == name }

    @Test
    fun randomOfferOpensTheDiscoveryAtRandomAndIsOfferedOnce() {
        FeatureUtils.setTimeSwipeTutorialComplete(true)
        FeatureSchedule.setNextTime("sale", -1)
        noNewLandscapes()
        val fragment = open()
        val offer = latestDialog()
        assertEquals("Random landscape", offer.findViewById<TextView>(R.id.title).text)
        // OK on the random offer opens the discovery as a collection-dialog button titled Random
        // landscape.
        offer.findViewById<Button>(R.id.ok_button).performClick()
        screen.frames { hudButton(it, "collection-dialog") != null }
        assertEquals("Random landscape", (hudButton(fragment, "collection-dialog")!!.content as TextLabel).getText())
        // Closed, the discovery opens the landscape list at the random landscape, its row in view.
        hudButton(fragment, "collection-dialog-close")!!.motion(rs.lib.mp.pixi.TouchEvent(rs.lib.mp.pixi.TouchEvent.END, 0f, 0f))
        screen.frames { fragment.landscapeList.organizer() != null }
        // The organizer's arguments carry the row to scroll to and the gallery and camera buttons
        // discovery flag.
        val extras = fragment.landscapeList.organizer()!!.requireArguments()
        assertEquals("#random", extras.getString("extra_scroll_to_landscape"))
        assertTrue(extras.getBoolean("extra_gallery_and_camera_buttons_discovery"))
        assertTrue("#random" in screen.shownRows(fragment.landscapeList.organizer()!!))
        assertTrue(FeatureSchedule.isRandomOffered())
        // Left by back, without a pick, the list ends the discovery all the same.
        screen.controller.get().onBackPressedDispatcher.onBackPressed()
        screen.frames { it.landscapeList.organizer() == null }
        // The controller heard the end: with no guide due, the HUD-swipe overlay comes.
        fragment.guideController.start()
        screen.frames { hudHint(it) != null }
        assertEquals("Tap the temperature to reveal weather information", hudHint(fragment))
    }

    /**
     * The showcase preferences. Their native flag stays unset while the new landscape offer is
     * due, and is set once that offer is opened.
     */
    private fun showcase() = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("showcase", 0)

    /**
     * Setting native keeps the new landscape offer from showing.
     */
    private fun noNewLandscapes() = showcase().edit().putBoolean("native", true).commit()

    @Test
    fun newLandscapeOfferComesBackAfterACancelAndOnOpenMarksItsGroupNotified() {
        FeatureUtils.setTimeSwipeTutorialComplete(true)
        FeatureSchedule.setNextTime("sale", -1)
        FeatureSchedule.setRandomOffered(true)
        val fragment = open()
        // With the sale and the random offer out of the way, the first dialog is the new landscape
        // offer for the ocean.
        val first = latestDialog()
        assertEquals("Ocean", first.findViewById<TextView>(R.id.title).text)
        assertEquals("New landscape", first.findViewById<TextView>(R.id.summary).text)
        // Cancelling leaves native unset, so the offer is still due and a new dialog appears on
        // the next start.
        first.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(showcase().contains("native"))
        fragment.guideController.start()
        val offer = latestDialog()
        assertTrue(offer !== first)
        // This wait is real time, since the looper shadow's idle calls do not move the wall clock;
        // the Open button is read only after it.
        Thread.sleep(2100)
        val open = offer.findViewById<Button>(R.id.ok_button)
        assertEquals("Open", open.text)
        open.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(offer.isShowing)
        // Open makes ocean the home landscape, sets native, and records offered_ocean in the
        // feature_schedule preferences.
        assertEquals("ocean", screen.settings.getString("home_landscape", null))
        assertTrue(showcase().getBoolean("native", false))
        assertTrue(org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("feature_schedule", 0).getBoolean("offered_ocean", false))
        // With no offer left due, the next start brings the HUD-swipe overlay.
        fragment.guideController.start()
        screen.frames { hudHint(it) != null }
        assertEquals("Tap the temperature to reveal weather information", hudHint(fragment))
    }
}
