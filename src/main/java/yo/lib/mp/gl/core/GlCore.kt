package yo.lib.mp.gl.core

import core.AppComponents
import render.GlRenderer
import rs.lib.mp.pixi.SpriteAtlas
import rs.lib.mp.task.BackgroundTask
import rs.lib.mp.task.Task

/**
 * The GL engine's shared textures.
 */
class GlCore private constructor() {
    val coreTexturesRepo = CoreTexturesRepo()

    class CoreTexturesRepo {
        private val creatureAtlasLoader = AtlasLoader("creatures")

        fun getCreatureAtlasLoader() = creatureAtlasLoader

        /**
         * Reads the shared textures (the creatures' atlas) that the renderer's landscapes draw with.
         */
        fun createLoadTask(renderer: GlRenderer): Task = object : BackgroundTask() {
            override fun doRun() {
                // The task fails when the creatures' atlas is null.
                checkNotNull(creatureAtlasLoader.atlas) { "No core textures for $renderer" }
            }
        }
    }

    /**
     * An atlas of an asset folder, whose images are read as they are asked for.
     */
    class AtlasLoader(folder: String) {
        val atlas: SpriteAtlas? = SpriteAtlas(AppComponents.get().context.assets, folder)
    }

    companion object {
        /**
         * Made at the first getInstance.
         */
        private val core by lazy { GlCore() }

        fun getInstance() = core
    }
}
