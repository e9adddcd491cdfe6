package render

import android.content.res.AssetManager
import z6.Shader

/**
 * Makes shaders from GLSL files of the assets; the program is built on first use, on the GL thread.
 */
class ShaderFactory(private val assets: AssetManager) {
    /**
     * The file is read whole and decoded as UTF-8. The stream is closed even when reading fails.
     */
    fun load(renderer: GlRenderer, path: String, macros: List<String>): Shader =
        Shader(assets.open(path).use { it.readBytes().decodeToString() }, macros)

    fun dispose(shader: Shader?) {
        shader?.release()
    }
}
