package render

import rs.lib.android.pixi.TextureTask
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Stage
import rs.lib.mp.task.Task
import ui.UiManager

/**
 * The renderer's stage, scaled to the screen's density. Tasks that the scene must wait for are
 * added to it; onTaskAdded tells of each, getTask() gives the last one.
 */
class RenderStage(private val glRenderer: GlRenderer) : Stage(UiManager(glRenderer.density), glRenderer.threadController) {
    val onTaskAdded = Signal<Any?>()
    private var task: Task? = null

    override fun getRenderer(): GlRenderer = glRenderer

    fun getTask(): Task? = task

    fun addTask(task: Task) {
        // Only the last task is kept. An earlier one was told through onTaskAdded but getTask() no
        // longer returns it.
        this.task = task
        onTaskAdded.dispatch(task)
    }

    /**
     * Starts loading a texture from a file or the assets; see TextureTask for flags.
     */
    fun createTexture(renderer: GlRenderer, path: String, flags: Int) = TextureTask(path, flags).also { it.start() }
}
