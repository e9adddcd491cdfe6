package sprite

import core.AppContext
import org.json.JSONObject
import render.GlRenderer
import rs.lib.mp.RsError
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.task.BackgroundTask
import yo.lib.model.appdata.AppdataRepository
import yo.lib.model.server.AppdataServer
import java.io.File

/**
 * Loads the sprite atlas <name>.json: downloaded from baseUrl into <filesDir>/<localPath> (again
 * when the copy is older than the landscapes' expiration age), then read into a SpriteTree.
 */
class SpriteTreeLoadTask(renderer: GlRenderer, private val atlasName: String, version: Int, private val baseUrl: String,
                         private val localPath: String) : BackgroundTask() {
    /**
     * Set only when the load succeeds, so it stays null after an error.
     */
    var spriteTree: SpriteTree? = null
        private set
    private var mode = 0
    private var filter = 0

    init {
        name = "SpriteTreeLoadTask $baseUrl/$atlasName"
    }

    /**
     * How the atlas is to be loaded, as the landscape asks; a JSON atlas has one way.
     */
    fun setMode(mode: Int) {
        this.mode = mode
    }

    /**
     * The textures' flags, as for RenderStage.createTexture.
     */
    fun setFilter(filter: Int) {
        this.filter = filter
    }

    override fun doRun() {
        try {
            val file = File(AppContext.getContext().filesDir, "$localPath/$atlasName.json")
            // The fetch decides whether the local copy is fresh enough; the file is then read,
            // whichever way it arrived.
            AppdataServer.fetch("$baseUrl/$atlasName.json", file, AppdataRepository.LANDSCAPE_EXPIRATION_AGE_MS)
            // The filter must be set before the task runs to take effect.
            spriteTree = SpriteTree(JSONObject(file.readText()), filter)
        } catch (e: Exception) {
            // Any failure, of the fetch or of the parsing, finishes with the code "download".
            errorFinish(RsError("download", e.toString()))
        }
    }
}
