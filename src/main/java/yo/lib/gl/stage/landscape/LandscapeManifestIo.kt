package yo.lib.gl.stage.landscape

import yo.lib.mp.gl.landscape.model.LandscapeManifest
import java.io.InputStream

/**
 * Reads the whole stream as text before the manifest parses it.
 */
object LandscapeManifestIo {
    /**
     * The manifest in the stream's JSON text; the stream is left open.
     */
    @JvmStatic
    fun loadJson(input: InputStream): LandscapeManifest =
        LandscapeManifest().apply { deserialize(input.bufferedReader().readText()) }
}
