package rs.lib.mp.pixi

import android.graphics.Bitmap
import android.graphics.Color
import org.json.JSONArray
import org.json.JSONObject

/**
 * Symbols described by a JSON atlas: {"symbols": {"<name>": [part, ...]}}. A part is
 * {"name", "children": [part, ...]}, a container, or {"name", "w", "h", "color": "#rrggbb", "x",
 * "y"}, a sprite of that size in that colour, placed by default centred on x and standing on y.
 * createSymbol builds a new container of the symbol's parts each time. Texture flag 8 asks for
 * mipmaps.
 */
class SpriteTree(private val json: JSONObject, private val textureFlags: Int) {
    private val textures = HashMap<String, Texture>()

    fun createSymbol(name: String): DisplayObject? {
        // An unknown symbol, or no "symbols" object at all, gives null.
        val parts = json.optJSONObject("symbols")?.optJSONArray(name) ?: return null
        return container(name, parts)
    }

    private fun container(name: String, parts: JSONArray) = Container().also {
        it.name = name
        for (i in 0 until parts.length()) it.addChild(part(parts.getJSONObject(i)))
    }

    private fun part(part: JSONObject): DisplayObject {
        // A part with "children" needs only "name". Any other part needs name, w, h and color, and
        // getInt or getString throws JSONException when one is missing.
        part.optJSONArray("children")?.let { return container(part.getString("name"), it) }
        val width = part.getInt("w")
        val height = part.getInt("h")
        val color = part.getString("color")
        // Parts with the same size and the same colour string share one texture, keyed like
        // "20/10/#ff0000". The same colour spelled differently makes a separate texture.
        val texture = textures.getOrPut("$width/$height/$color") {
            Texture(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.parseColor(color)) })
                .also { if (textureFlags and 8 != 0) it.requestMipmapsGeneration() }
        }
        return Sprite(texture).apply {
            name = part.getString("name")
            // For w 20 and h 10 the defaults are x -10 and y -10: centred on 0, with the bottom
            // edge at 0.
            x = part.optDouble("x", -width / 2.0).toFloat()
            y = part.optDouble("y", -height.toDouble()).toFloat()
        }
    }

    fun dispose() {
        // Frees the GL textures of every part built so far; sprites that were already made still
        // refer to them.
        textures.values.forEach { it.release() }
        textures.clear()
    }
}
