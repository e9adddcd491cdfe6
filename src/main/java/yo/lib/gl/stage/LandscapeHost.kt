package yo.lib.gl.stage

import app.landscape.LandscapeViewModel
import render.RenderStage
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Container
import yo.lib.mp.gl.landscape.core.Landscape

/**
 * The part of the stage where the landscape is shown, under the HUD. A landscape given to it is
 * initialised and preloaded (the task goes to the stage, whose wait screen shows it), then
 * attached in place of the one before, scaled to cover the stage, and onLandscapeSwitch tells of
 * it. It plays while isPlay is on.
 */
class LandscapeHost(val context: LandscapeViewModel) : Container() {
    val onLandscapeSwitch = Signal<Event>()
    val threadController = context.renderer.threadController
    private var current: Landscape? = null

    init {
        name = "landscapeHost"
    }

    var isPlay = false
        set(value) {
            field = value
            current?.setPlay(value)
        }

    var landscape: Landscape
        get() = checkNotNull(current) { "No landscape" }
        set(value) {
            threadController.execute { load(value) }
        }

    private fun load(landscape: Landscape) {
        landscape.init(context)
        val task = landscape.createPreloadTask()
        task.onFinishCallbackFun = { threadController.execute { attach(landscape) } }
        (context.renderer.getRoot() as RenderStage).addTask(task)
        task.start()
    }

    private fun attach(landscape: Landscape) {
        current?.let {
            removeChild(it.getContainer())
            it.dispose()
        }
        current = landscape
        addChild(landscape.getContainer())
        layoutLandscape()
        landscape.attach()
        landscape.setPlay(isPlay)
        onLandscapeSwitch.dispatch(Event())
    }

    /**
     * Scales the landscape's view to cover the stage, centred.
     */
    fun layoutLandscape() {
        val landscape = current ?: return
        val stage = stage ?: return
        if (landscape.width == 0 || landscape.height == 0) return
        val scale = maxOf(stage.width.toFloat() / landscape.width, stage.height.toFloat() / landscape.height)
        val container = landscape.getContainer()
        container.scaleX = scale
        container.scaleY = scale
        container.x = (stage.width - landscape.width * scale) / 2
        container.y = (stage.height - landscape.height * scale) / 2
    }

    override fun doStageAdded() {
        stage.onResize.add(::onResize)
        layoutLandscape()
    }

    override fun doStageRemoved() {
        stage.onResize.remove(::onResize)
    }

    private fun onResize(e: Event?) {
        layoutLandscape()
    }
}
