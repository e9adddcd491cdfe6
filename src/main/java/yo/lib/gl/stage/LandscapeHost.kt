package yo.lib.gl.stage

import app.landscape.LandscapeViewModel
import app.logging.AppLog
import render.RenderStage
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Rectangle
import yo.lib.mp.gl.landscape.core.Landscape

/**
 * The part of the stage where the landscape is shown, under the HUD. A landscape given to it is
 * initialised and preloaded (the task goes to the stage, whose wait screen shows it), then, if
 * the preload succeeded, attached in place of the one before, scaled to cover the stage, and onLandscapeSwitch tells of
 * it. It plays while isPlay is on.
 */
class LandscapeHost(val context: LandscapeViewModel) : Container() {
    val onLandscapeSwitch = Signal<Event>()
    val threadController = context.renderer.threadController
    /**
     * Moves to the new landscape at once. The previous one stays on the stage until the new one
     * attaches.
     */
    private var current: Landscape? = null
    private var bounds: Rectangle? = null

    init {
        name = "landscapeHost"
    }

    var isPlay = false
        set(value) {
            field = value
            // current may still be preloading. It gets setPlay now and again in attach.
            current?.setPlay(value)
        }

    /**
     * The landscape shown, or being loaded to be shown; set on the host's thread.
     */
    var landscape: Landscape
        get() = checkNotNull(current) { "No landscape" }
        set(value) {
            // Taken before current changes, so attach can dispose the landscape being replaced.
            val previous = current
            current = value
            value.init(context)
            val task = value.createPreloadTask()
            // The callback may run on another thread, so attach is sent to the host's thread.
            task.onFinishCallbackFun = {
                if (task.isSuccess) threadController.execute { attach(value, previous) }
                else AppLog.error("LandscapeHost", "Landscape ${value.info.id} not shown, its preload failed: ${task.error}")
            }
            (context.renderer.getRoot() as RenderStage).addTask(task)
            task.start()
        }

    private fun attach(landscape: Landscape, previous: Landscape?) {
        // A newer landscape set in the meantime replaced this one, so it is not attached.
        if (current != landscape) return
        previous?.let {
            // Disposed while still on the stage: its parts release their GL objects through the
            // stage's renderer.
            val container = it.getContainer()
            it.dispose()
            removeChild(container)
        }
        addChild(landscape.getContainer())
        layoutLandscape()
        // Called only once it is on the stage and laid out.
        landscape.attach()
        landscape.setPlay(isPlay)
        onLandscapeSwitch.dispatch(Event())
    }

    /**
     * The part of the stage that the landscape covers; the whole stage until set.
     */
    fun setBounds(x: Float, y: Float, width: Float, height: Float) {
        bounds = Rectangle(x, y, width, height)
        layoutLandscape()
    }

    /**
     * Scales the landscape's view to cover its bounds, centred.
     */
    fun layoutLandscape() {
        val landscape = current ?: return
        val stage = stage ?: return
        val area = bounds ?: Rectangle(0f, 0f, stage.width.toFloat(), stage.height.toFloat())
        // A zero size would divide by zero, so the landscape is left unscaled until its size is
        // known.
        if (landscape.width == 0 || landscape.height == 0) return
        // The larger ratio covers the area and crops the overflow. A 1000 x 500 area and a 500 x
        // 500 landscape give scale 2 and y -250.
        val scale = maxOf(area.width / landscape.width, area.height / landscape.height)
        val container = landscape.getContainer()
        container.scaleX = scale
        container.scaleY = scale
        container.x = area.x + (area.width - landscape.width * scale) / 2
        container.y = area.y + (area.height - landscape.height * scale) / 2
    }

    override fun doStageAdded() {
        stage.onResize.add(::onResize)
        // stage was null before this, so any earlier layout call returned early.
        layoutLandscape()
    }

    override fun doStageRemoved() {
        stage.onResize.remove(::onResize)
    }

    private fun onResize(e: Event?) {
        layoutLandscape()
    }
}
