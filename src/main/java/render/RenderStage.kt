package render

import rs.lib.mp.pixi.Stage
import ui.UiManager

/**
 * The renderer's stage, scaled to the screen's density.
 */
class RenderStage(renderer: GlRenderer) : Stage(UiManager(renderer.density), renderer.threadController)
