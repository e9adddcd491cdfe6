package yo.lib.mp.gl.core

import core.AppComponents
import rs.lib.mp.pixi.SpriteAtlas

/**
 * The GL engine's shared textures.
 */
class GlCore private constructor() {
    val coreTexturesRepo = CoreTexturesRepo()

    class CoreTexturesRepo {
        private val creatureAtlasLoader = AtlasLoader("creatures")

        fun getCreatureAtlasLoader() = creatureAtlasLoader
    }

    /**
     * An atlas of an asset folder, whose images are read as they are asked for.
     */
    class AtlasLoader(folder: String) {
        val atlas: SpriteAtlas? = SpriteAtlas(AppComponents.get().context.assets, folder)
    }

    companion object {
        private val core by lazy { GlCore() }

        fun getInstance() = core

        fun get() = core
    }
}
