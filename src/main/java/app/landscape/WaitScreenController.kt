/*
 * Shows a wait screen while tasks run, gathering them under one watcher CompositeTask. Tasks
 * arrive through waitForTask or, after attach, from tasks added to the render stage; those are
 * queued onto the wait screen's thread. When the watcher starts, a watchdog timer starts. When it
 * finishes, the timer stops and a check is scheduled that dispatches finishSignal once the watcher
 * is no longer running. The running flag pairs each startSignal with one finishSignal, and dispose
 * removes the listeners and stops the timer.
 */
package app.landscape

import app.logging.AppLog
import engine.Engine
import render.GlRenderer
import render.RenderStage
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.thread.ThreadUtil
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.task.TaskEvent
import runtime.MpRunnable
import diagnostics.CrashReporter
import debug.DebugFlags
import timer.WatchdogTimer
import yo.lib.gl.ui.screen.wait.WaitScreen

class WaitScreenController(private val renderer: GlRenderer) {
    val waitScreen = WaitScreen()
    @JvmField
    var startSignal = Signal<Any>()
    @JvmField
    var finishSignal = Signal<Any>()
    @JvmField
    var name: String? = "empty"

    /**
     * True between onStart and onFinish; guards against dispatching either signal twice.
     */
    private var running = false
    /**
     * Set by attach; dispose only cancels the watcher when it is true.
     */
    private var attached = false
    private var watchdogTimer: WatchdogTimer? = null

    private val renderTaskListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            // The stage's current task must be non-null when a task is added, or this throws;
            // waiting for it uses the fade path.
            val task = checkNotNull((renderer.getRoot() as RenderStage).getTask())
            waitScreen.threadController.queueEvent(RenderTaskRunnable(task, this@WaitScreenController))
            task.onFinishSignal.add(RenderTaskFinishListener(task))
        }
    }

    private val watcherTask: CompositeTask
    private val watcherFinishListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            // Relies on the start listener having created the timer before the watcher finished.
            val watchdogTimer = checkNotNull(watchdogTimer)
            watchdogTimer.stop()
            scheduleWatchdog()
        }
    }
    private val taskWatchListener = TaskWatchListener(this)
    private val watcherStartListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            var watchdogTimer = this@WaitScreenController.watchdogTimer
            // The timer is created on the first watcher start with arguments 20000 and 1, gets the
            // timeout listener once, and is reused on later starts.
            if (watchdogTimer == null) {
                watchdogTimer = WatchdogTimer(20000, 1).apply {
                    onTick.add(WatchdogTimeoutListener(this@WaitScreenController))
                }
                this@WaitScreenController.watchdogTimer = watchdogTimer
            }
            watchdogTimer.start()
        }
    }

    init {
        // The watcher is flagged as a watcher and handed to the wait screen before its start and
        // finish listeners are added.
        watcherTask = CompositeTask().apply {
            name = "WatcherTask, " + getName()
            setWatcher(true)
        }
        waitScreen.setTask(watcherTask)

        watcherTask.run {
            onStartSignal.add(watcherStartListener)
            onFinishSignal.add(watcherFinishListener)
        }
        // The screen starts visible with a 0.3 second fade interval.
        waitScreen.setFadeIntervalSec(0.3f)
        waitScreen.setVisible(true)
        waitScreen.invalidate()
    }

    private fun onFinish() {
        if (!running) {
            AppLog.warning("WaitScreenController.onFinish(), not running, name=$name")
            return
        }
        running = false
        finishSignal.dispatch(null)
    }

    private fun scheduleWatchdog() {
        // Needs a current thread known to ThreadUtil; otherwise this throws.
        val thread = checkNotNull(ThreadUtil.getCurrentThread())
        val executor = thread.getExecutor()
        // The checks still scheduled on this executor are cleared first, so only one stays queued.
        executor.clear()
        executor.schedule(WatchdogCheckTask(executor, this))
    }

    private fun onStart() {
        if (running) {
            AppLog.warning("WaitScreenController.onStart(), already running, name=$name")
            return
        }
        running = true
        startSignal.dispatch(null)
    }

    fun waitForTask(task: Task, instant: Boolean) {
        var instant = instant
        // The renderer can force the instant path; for example, instant=false while
        // shouldFadeInstantly returns true still takes it.
        if (renderer.shouldFadeInstantly()) {
            instant = true
        }
        // A finished task is ignored and does not start the wait.
        if (task.isFinished) {
            return
        }
        if (!running) {
            onStart()
        }
        // Instant path: the screen is shown at once and the task joins the watcher now; otherwise
        // the task joins only after the fade-in completes.
        if (instant) {
            waitScreen.instantFadeIn()
            watcherTask.add(task)
            waitScreen.threadController.queueEvent(ShowTaskRunnable(task, this))
            return
        }
        waitScreen.fadeIn(FadeInCallback(task, this))
    }

    fun dispose() {
        waitScreen.dispose()
        // The render stage listener is removed whether or not attach ran.
        val stage = renderer.getRoot() as RenderStage
        stage.onTaskAdded.remove(renderTaskListener)
        if (attached) {
            watcherTask.cancel()
            watcherTask.onFinishSignal.remove(watcherFinishListener)
        }

        watchdogTimer?.let {
            if (it.isRunning()) {
                it.stop()
            }
            watchdogTimer = null
        }
    }

    fun isRunning(): Boolean {
        return running
    }

    fun attach() {
        attached = true
        waitScreen.setLocationManager(Engine.getInstance().getModel().locationManager())
        val stage = renderer.getRoot() as RenderStage
        stage.onTaskAdded.add(renderTaskListener)
    }

    // Fires when the watcher task has been running too long; reports the stuck wait screen.
    class WatchdogTimeoutListener(private val controller: WaitScreenController) : EventListener<Event> {
        override fun onEvent(e: Event?) {
            // trimIndent strips the leading indentation from the assembled report.
            val text = ("\n     WaitScreen stuck, myWatcherTask...\n     " + controller.watcherTask + "\n     log...\n     "
                    + AppLog.getLogText() + "\n     ").trimIndent()
            // Preview builds send a crash report, debug builds throw, and all others log an error.
            if (DebugFlags.isPreview) {
                CrashReporter.report(text)
            } else {
                if (DebugFlags.isDebug) {
                    throw RuntimeException(text)
                }
                AppLog.error("WaitScreen stuck", text)
            }
        }
    }

    // Shows a task that the render stage got on the wait screen.
    class RenderTaskRunnable(private val task: Task, private val controller: WaitScreenController) : MpRunnable {
        override fun run() {
            controller.waitForTask(task, false)
        }
    }

    // Logs the end of a task that the render stage got.
    class RenderTaskFinishListener(private val task: Task) : EventListener<TaskEvent> {
        override fun onEvent(e: TaskEvent?) {
            AppLog.info("WaitScreenController, task finished: " + task.describe())
            // Removes itself so it logs only once per task.
            task.onFinishSignal.remove(this)
        }
    }

    class TaskWatchListener(private val controller: WaitScreenController)

    // Brings the wait screen up for a task added to the watcher at once.
    class ShowTaskRunnable(private val task: Task, private val controller: WaitScreenController) : MpRunnable {
        override fun run() {
            AppLog.info("WaitScreenController, waiting for " + task.describe())
            controller.waitScreen.setVisible(true)
            controller.waitScreen.invalidate()
        }
    }

    // Adds the task to the watcher once the wait screen has faded in.
    class FadeInCallback(private val task: Task, private val controller: WaitScreenController) : MpRunnable {
        override fun run() {
            controller.watcherTask.add(task)
        }
    }

    // Ends the wait once the watcher has nothing left to run.
    class WatchdogCheckTask(private val executor: ThreadController.Executor, private val controller: WaitScreenController) : MpRunnable {
        override fun run() {
            // If the watcher is still running nothing happens; the next watcher finish schedules
            // another check.
            if (!controller.watcherTask.isRunning) controller.onFinish()
        }
    }
}
