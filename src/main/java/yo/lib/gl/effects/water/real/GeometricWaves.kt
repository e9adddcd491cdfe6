package yo.lib.gl.effects.water.real

import core.AppContext
import render.GlRenderer
import rs.lib.android.pixi.DataTexture
import x5.Framebuffer
import z6.Vector4
import java.io.File
import java.nio.ByteBuffer
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * The long waves of the water: a sum of sine waves, read from an animation data file, computed on
 * a SIZE x SIZE grid into a data texture. Each texel holds the height (red), its slopes along x
 * (green) and y (blue), 0.5 meaning 0, and the foam of the crests (alpha) when the macros ask for
 * foam.
 */
class GeometricWaves {
    private class Wave(val amplitude: Float, val wavelength: Float, val dirX: Float, val dirY: Float, val cycles: Float)

    private var waves: List<Wave>? = null
    private var foam = false
    /**
     * Four bytes a texel, RGBA: 32 * 32 * 4 = 4096 bytes, all rewritten by each update.
     */
    private val data = ByteBuffer.allocate(SIZE * SIZE * 4)
    private var dataTexture: DataTexture? = null

    fun init(renderer: GlRenderer, fbo: Framebuffer) {
        dataTexture = DataTexture(renderer.renderFactory, SIZE, SIZE, 4, data, 1)
        // Height 0 makes every texel read flat (127, 127, 127, foam 0) until the first real
        // update.
        update(floatArrayOf(0f, 0f, 0f, 1f), 0f, Vector4())
    }

    /**
     * Reads the waves from the file at path (absolute) or the asset at path: a line a wave with
     * its amplitude, wavelength, direction in degrees and cycles a time period; # starts a comment.
     */
    fun loadAnimationData(renderer: GlRenderer, path: String) {
        // A leading "/" reads from the file system; anything else reads from assets.
        val text = if (path.startsWith("/")) File(path).readText() else AppContext.getContext().assets.open(path).use { it.readBytes().decodeToString() }
        waves = text.lines().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }.map { line ->
            val (amplitude, wavelength, direction, cycles) = line.split(Regex("\\s+")).map { it.toFloat() }
            val angle = Math.toRadians(direction.toDouble())
            Wave(amplitude, wavelength, cos(angle).toFloat(), sin(angle).toFloat(), cycles)
        }
    }

    fun recompileShaders(macros: MutableList<String>) {
        // Foam is on when either macro is present.
        foam = "FOAM_LOCAL" in macros || "FOAM_GLOBAL" in macros
    }

    fun isLoaded() = waves != null

    /**
     * params: params3 of the water, [2] the height and [3] the frequency of the waves; time: the
     * period's phase, 0..1; offset: z and w move the waves with the wind.
     */
    fun update(params: FloatArray, time: Float, offset: Vector4) {
        // With no waves loaded, every texel comes out flat.
        val waves = waves.orEmpty()
        val height = params[2]
        val frequency = params[3]
        data.clear()
        for (y in 0 until SIZE) for (x in 0 until SIZE) {
            // u and v run from 0 to (SIZE - 1) / SIZE. An offset of 1 shifts the pattern by one
            // whole texture.
            val u = x.toFloat() / SIZE + offset.z
            val v = y.toFloat() / SIZE + offset.w
            var h = 0f
            var dx = 0f
            var dy = 0f
            for (w in waves) {
                // k = 2π * frequency / wavelength in texture units. Wavelength 0.5 at frequency 1
                // gives two crests across the texture.
                val k = (2 * PI).toFloat() * frequency / w.wavelength
                // Over time 0..1 each wave turns cycles full times, so whole cycles make time 0
                // and 1 match and the loop repeats seamlessly.
                val phase = k * (u * w.dirX + v * w.dirY) + (2 * PI).toFloat() * w.cycles * time
                h += w.amplitude * sin(phase)
                // The derivative of the sine, divided by SIZE, makes the slope per texel rather
                // than per texture width.
                val slope = w.amplitude * k * cos(phase) / SIZE
                dx += slope * w.dirX
                dy += slope * w.dirY
            }
            h *= height
            // Height is halved and shifted, so -1..1 maps to 0..255 and anything beyond is
            // clamped. Slopes are only shifted.
            data.put(toByte(h * 0.5f + 0.5f)).put(toByte(dx * height + 0.5f)).put(toByte(dy * height + 0.5f))
            // No foam below height 0.6; full foam at 1.0, since (1.0 - 0.6) * 2.5 = 1.
            data.put(toByte(if (foam) (h - 0.6f) * 2.5f else 0f))
        }
        dataTexture?.dirty = true
    }

    fun getDataTexture() = checkNotNull(dataTexture)

    fun dispose(glInitialized: Boolean) {
        // GL objects are released only while the context lives; otherwise the reference is just
        // dropped.
        if (glInitialized) dataTexture?.release()
        dataTexture = null
        waves = null
    }

    /**
     * Clamped before scaling, so 1 gives 255 (byte 0xFF) and overshoot never wraps.
     */
    private fun toByte(f: Float) = (f.coerceIn(0f, 1f) * 255).toInt().toByte()

    private companion object {
        const val SIZE = 32
    }
}
