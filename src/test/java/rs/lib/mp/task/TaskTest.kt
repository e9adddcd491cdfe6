/*
 * Tests the task model: start and finish notices, error and cancel states, CompositeTask with
 * parallel, successive and watched children, BackgroundTask threading, TimeoutTask and BuildTask.
 * ManualTask finishes only when the test calls done, errorFinish or cancel, so state can be
 * checked between steps. Tests with threads or delays drain the main Looper, where finishing and
 * timers run.
 */
package rs.lib.mp.task

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.RsError
import rs.lib.mp.thread.ThreadController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TaskTest {
    /**
     * Sleeps and drains the main Looper until the condition holds or 5 seconds pass; it does not
     * fail on timeout, leaving that to the asserts after it.
     */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun taskFinishesOnceAndTellsCallbackThenListeners() {
        val task = ManualTask()
        val heard = ArrayList<String>()
        task.onStartSignal.add { heard.add("start") }
        task.onFinishCallback = Task.Callback { heard.add("callback ${it.task.isSuccess}") }
        task.setOnFinishCallbackFun { heard.add("fun") }
        task.onFinishSignal.add { heard.add("signal") }
        task.start()
        assertTrue(task.isRunning)
        task.done()
        // A second done is ignored, so each notice is heard once.
        task.done()
        // Order on finish: onFinishCallback, then the function set with setOnFinishCallbackFun,
        // then onFinishSignal.
        assertEquals(listOf("start", "callback true", "fun", "signal"), heard)
        assertTrue(task.isFinished)
    }

    @Test
    fun errorAndCancelAreNotSuccess() {
        val failed = ManualTask().apply { start(); errorFinish(RsError("e", "broken")) }
        assertFalse(failed.isSuccess)
        assertEquals("e", failed.error!!.id)
        val cancelled = ManualTask().apply { start(); cancel() }
        assertTrue(cancelled.isFinished && cancelled.isCancelled && !cancelled.isSuccess)
    }

    @Test
    fun compositeFinishesWhenAllChildrenHaveAndFailsWithThem() {
        val a = ManualTask()
        val b = ManualTask()
        val composite = CompositeTask().apply { add(a); add(b); start() }
        a.errorFinish(RsError("a", "failed"))
        // One child's error does not end the composite while another child runs.
        assertTrue(composite.isRunning)
        b.done()
        assertTrue(composite.isFinished)
        // The composite ends with the failed child's error.
        assertEquals("a", composite.error!!.id)
        val cancelled = CompositeTask().apply { add(ManualTask()); start() }
        cancelled.cancel()
        // Cancelling a composite with an unfinished child ends it cancelled.
        assertTrue(cancelled.isCancelled)
    }

    @Test
    fun successiveChildrenRunOneAfterAnotherAndMayBeAddedLate() {
        val composite = CompositeTask()
        val first = ManualTask()
        val second = ManualTask()
        // second is added from first's finish signal, so the composite must accept children while
        // running.
        first.onFinishSignal.add { composite.add(second, false, "successive") }
        composite.add(first, false, "successive")
        composite.start()
        assertTrue(first.isRunning)
        first.done()
        // With "successive" the next child starts only after the previous one finishes.
        assertTrue(second.isRunning)
        assertFalse(composite.isFinished)
        second.done()
        assertTrue(composite.isSuccess)
    }

    @Test
    fun watcherRunsAgainForEachNewTask() {
        var starts = 0
        // A watcher starts again whenever a running task is added after it finished; starts counts
        // its starts.
        val watcher = CompositeTask().apply { setWatcher(true); onStartSignal.add { starts++ } }
        val a = ManualTask().apply { start() }
        watcher.add(a)
        a.done()
        // It finishes when its only task does.
        assertTrue(watcher.isFinished)
        watcher.add(ManualTask().apply { start() })
        assertTrue(watcher.isRunning)
        assertEquals(2, starts)
    }

    @Test
    fun backgroundTaskRunsOffTheMainThreadAndFinishesOnIt() {
        var runThread: Thread? = null
        var finishOnMain = false
        val task = object : BackgroundTask() {
            override fun doRun() {
                runThread = Thread.currentThread()
                // errorFinish is called on the background thread; the finish still reaches
                // listeners on the main thread.
                errorFinish(RsError("bg", "failed in doRun"))
            }
        }
        task.onFinishSignal.add { finishOnMain = ThreadController.main.isInThread }
        task.start()
        idleUntil { task.isFinished }
        assertTrue(runThread != Thread.currentThread())
        assertTrue(finishOnMain)
        assertEquals("bg", task.error!!.id)
    }

    @Test
    fun timeoutTaskFailsAndCancelsWhenTimeRunsOut() {
        val slow = ManualTask()
        val timeout = TimeoutTask(2000, slow)
        timeout.start()
        // At 1999 ms of the 2000 ms limit the task still runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999))
        assertTrue(timeout.isRunning)
        // The last millisecond reaches the limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals("timeout", timeout.error!!.id)
        // Time running out also cancels the wrapped task.
        assertTrue(slow.isCancelled)
        // A wrapped task already done before start makes the timeout task succeed with no error.
        val quick = TimeoutTask(2000, ManualTask().apply { start(); done() }).apply { start() }
        assertNull(quick.error)
        assertTrue(quick.isSuccess)
    }

    @Test
    fun buildTaskRunsWhatItBuilds() {
        val built = ManualTask()
        val task = BuildTask(ThreadController.main, object : TaskBuilder {
            override fun build(): Task = built
        })
        task.start()
        // Draining the Looper lets the builder run on the main thread controller and start the
        // built task.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(built.isRunning)
        built.done()
        // BuildTask finishes with the task it built.
        assertTrue(task.isSuccess)
    }
}
