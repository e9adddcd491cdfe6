package yo.lib.gl.ui.screen.wait

import geo.UserStore
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.ColorBox
import rs.lib.mp.pixi.Container
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent
import runtime.MpRunnable
import text.TextField

/**
 * Covers the stage while its task runs, with a "Loading" line naming the home location; it fades
 * in, and hides when the task finishes.
 */
class WaitScreen : Container() {
    private val background = ColorBox()
    private var textField: TextField? = null
    private var task: CompositeTask? = null
    private var fadeIntervalSec = 0f
    private var locationManager: UserStore? = null
    /**
     * The task may finish on another thread; the hiding is posted to the stage's thread.
     */
    private val onTaskFinish = EventListener<TaskEvent> { threadController.post { isVisible = false } }
    private val onStageResize = EventListener<Event> { invalidate() }

    init {
        name = "waitScreen"
        addChild(background)
    }

    fun setTask(task: CompositeTask) {
        // The old task is let go, so that its finish can no longer hide the screen.
        this.task?.onFinishSignal?.remove(onTaskFinish)
        this.task = task
        task.onFinishSignal.add(onTaskFinish)
    }

    fun setFadeIntervalSec(value: Float) {
        fadeIntervalSec = value
    }

    fun setLocationManager(manager: UserStore) {
        locationManager = manager
        invalidate()
    }

    /**
     * Brings the text and the size up to the stage and the location.
     */
    fun invalidate() {
        // Off the stage nothing is done; doStageAdded calls this again.
        val stage = stage ?: return
        background.setColor(0x101820)
        background.setSize(stage.width.toFloat(), stage.height.toFloat())
        // The text field is made once, on the first call that has a stage, since its font comes
        // from the stage.
        val textField = textField ?: TextField(stage.uiManager.getFontManager().getMediumFontStyle()).also {
            textField = it
            addChild(it)
        }
        // Gives "Loading, <home id>", or just "Loading" when there is no manager or no home.
        textField.setText("Loading" + (locationManager?.resolveHomeId()?.let { ", $it" } ?: ""))
        textField.x = (stage.width - textField.width) / 2
        textField.y = stage.height / 2f
    }

    override fun doStageAdded() {
        stage.onResize.add(onStageResize)
        invalidate()
    }

    override fun doStageRemoved() {
        stage.onResize.remove(onStageResize)
    }

    fun instantFadeIn() {
        isVisible = true
        alpha = 1f
    }

    /**
     * Shows the screen, its alpha growing to 1 over the fade interval at each frame; then runs the
     * callback.
     */
    fun fadeIn(callback: MpRunnable) {
        isVisible = true
        alpha = 0f
        val start = System.currentTimeMillis()
        fun step() {
            // With an interval of 0.5 s, alpha is 0.5 after 250 ms. An interval of 0 or less gives
            // 1 at the first step. The callback runs once, when alpha reaches 1.
            alpha = if (fadeIntervalSec <= 0) 1f else minOf(1f, (System.currentTimeMillis() - start) / (fadeIntervalSec * 1000))
            if (alpha < 1f) threadController.post(::step) else callback.run()
        }
        threadController.post(::step)
    }

    override fun doDispose() {
        // The screen stops listening to its task once disposed of.
        task?.onFinishSignal?.remove(onTaskFinish)
    }
}
