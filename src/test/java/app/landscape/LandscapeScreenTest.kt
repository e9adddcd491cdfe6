/*
 * Tests the wait screen and the landscape wiring on MainScreen. idleWaitScreen waits out the first
 * load. Tests then add a ManualTask and watch the wait screen run, log a stuck task, hide, and
 * signal its end once. Other tests check the wait screen's size against the 640 by 400 surface,
 * the alarm clock host event, and pausing with the activity.
 */
package app.landscape

import android.os.Looper
import app.logging.AppLog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.ColorBox
import rs.lib.mp.task.ManualTask
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.gl.landscape.core.LandscapeHostEvent
import java.time.Duration
import kotlin.concurrent.thread

/**
 * The main screen's landscape controller and wait screen, as MainFragment joins them.
 */
@RunWith(RobolectricTestRunner::class)
class LandscapeScreenTest {
    /**
     * One screen per test, closed with its servers after each one.
     */
    private val screen = MainScreen()

    @After
    fun close() = screen.close()

    /**
     * The wait screen once the landscape's own load is over.
     */
    private fun idleWaitScreen(): app.landscape.WaitScreenController {
        screen.open()
        screen.ocean()
        val wait = screen.fragment.waitScreenController!!
        // Frames until the first load's wait ends, so later isRunning checks see only the test's
        // own task.
        screen.frames { !wait.isRunning() }
        return wait
    }

    @Test
    fun theWaitScreenEndsWithItsTasksAndItsWatchdogReportsAStuckOne() {
        val wait = idleWaitScreen()
        var finishes = 0
        // Counts finishSignal dispatches; the task's end must bring exactly one.
        wait.finishSignal.add { _: Any? -> finishes++ }
        val task = ManualTask()
        task.start()
        wait.waitForTask(task, true)
        assertTrue(wait.isRunning())
        // 21 s of looper time pass with the task still open, which is enough for the watchdog to
        // log the stuck wait screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        assertTrue(AppLog.getLogText().contains("WaitScreen stuck"))
        task.done()
        screen.frames { !wait.isRunning() }
        assertFalse(wait.isRunning())
        assertEquals(1, finishes)
    }

    @Test
    fun theWaitScreenCoversTheStage() {
        // The wait screen's first child is its background. It must match the 640 by 400 surface
        // that open gives the renderer.
        val background = screen.open().waitScreenController!!.waitScreen.children[0] as ColorBox
        assertEquals(listOf(640f, 400f), listOf(background.width, background.height))
    }

    @Test
    fun theWaitScreensHideIsKeptThroughTheWatchdogsCheck() {
        val wait = idleWaitScreen()
        val task = ManualTask().apply { start() }
        wait.waitForTask(task, true)
        // The task ends on the GL thread: the hide and the watchdog's check are queued there together.
        val gl = screen.fragment.glView.renderer.threadController
        // The worker thread marks itself as the GL thread before done(), so the task's end is
        // handled as on the GL thread; join waits for it.
        thread { gl.thread = Thread.currentThread(); task.done() }.join()
        screen.frames { !wait.waitScreen.isVisible }
        assertFalse(wait.waitScreen.isVisible)
    }

    @Test
    fun theLandscapesAlarmClockEventOpensTheAlarmList() {
        screen.open()
        // Dispatching openAlarmClock from the landscape starts an activity, which is then read
        // from the application's shadow.
        screen.ocean().onHostEvent.dispatch(LandscapeHostEvent("openAlarmClock"))
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(AlarmListActivity::class.java.name, started.component!!.className)
    }

    @Test
    fun theLandscapePausesAndResumesWithTheScreen() {
        screen.open()
        val ocean = screen.ocean()
        assertTrue(ocean.isPlay)
        // Pausing the activity stops the landscape's play within some frames, and resuming starts
        // it again.
        screen.controller.pause()
        screen.frames { !ocean.isPlay }
        assertFalse(ocean.isPlay)
        screen.controller.resume()
        screen.frames { ocean.isPlay }
        assertTrue(ocean.isPlay)
    }
}
