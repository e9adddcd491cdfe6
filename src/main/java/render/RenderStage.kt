package render

import rs.lib.android.pixi.TextureTask
import rs.lib.mp.pixi.Stage
import ui.UiManager

/**
 * The renderer's stage, scaled to the screen's density.
 */
class RenderStage(renderer: GlRenderer) : Stage(UiManager(renderer.density), renderer.threadController) {
    /**
     * Starts loading a texture from a file or the assets; see TextureTask for flags.
     */
    fun createTexture(renderer: GlRenderer, path: String, flags: Int) = TextureTask(path, flags).also { it.start() }
}
