package rs.lib.android.pixi

import android.graphics.BitmapFactory
import core.AppContext
import rs.lib.mp.RsError
import rs.lib.mp.pixi.Texture
import rs.lib.mp.task.BackgroundTask

/**
 * Decodes an image in the background: an absolute path is a file, any other path is in the
 * assets. Flag 8 asks for mipmaps.
 */
class TextureTask(private val path: String, private val flags: Int) : BackgroundTask() {
    var bitmapTexture: Texture? = null
        private set

    init {
        name = "TextureTask $path"
    }

    override fun doRun() {
        // A missing asset throws and an undecodable file gives null. Both end in the same error
        // below.
        val bitmap = try {
            if (path.startsWith("/")) BitmapFactory.decodeFile(path)
            else AppContext.getContext().assets.open(path).use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        }
        if (bitmap == null) {
            errorFinish(RsError("texture", "Can't read image $path"))
            return
        }
        // Flag 8 is tested as a bit, so other flags set with it make no difference.
        bitmapTexture = Texture(bitmap).also { if (flags and 8 != 0) it.requestMipmapsGeneration() }
    }

    fun dispose() {
        cancel()
        bitmapTexture?.release()
    }
}
