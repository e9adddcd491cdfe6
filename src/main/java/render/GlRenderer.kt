/*
 * Renders the stage's display tree with one built-in shader program on the GL thread.
 * onSurfaceCreated compiles the program, caches its attribute and uniform locations, creates the
 * stage once and signals surfaceCreated; onSurfaceChanged sizes the viewport and the stage. Each
 * frame runs queued GL work first. Once the stage exists, the frame signals onFrame, validates the
 * stage and its transforms, and draws the tree depth-first as tinted quads in pixel coordinates.
 * Textures get GL ids and are uploaded lazily in bind, keyed to a context counter so they reload
 * after the surface is recreated.
 */
package render

import android.content.Context
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.ColorBox
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.Texture
import text.TextField
import z6.Shader
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Draws its stage with OpenGL ES 2: each color box, sprite and text field is a quad, tinted by
 * its color and world alpha. At each frame it first runs the GL thread's queue and lays out the
 * stage.
 */
class GlRenderer(private val context: Context) : GLSurfaceView.Renderer {
    /**
     * Its queue is run at the start of every frame, on the thread recorded there.
     */
    val threadController = GlThreadController()
    val density = context.resources.displayMetrics.density
    val surfaceCreated = Signal<Event>()
    val onFrame = Signal<Event>()
    var stage: RenderStage? = null
        private set
    val shaderFactory = ShaderFactory(context.assets)
    /**
     * Throws IllegalStateException until the first surface has created the stage.
     */
    val renderFactory: RenderStage
        get() = checkNotNull(stage)
    val glVersion = 2
    /**
     * Both width and height are 0 before the stage exists.
     */
    val width: Float
        get() = stage?.getWidth()?.toFloat() ?: 0f
    val height: Float
        get() = stage?.getHeight()?.toFloat() ?: 0f

    /**
     * Runs the block on the GL thread, at the next frame.
     */
    fun runOnGl(block: () -> Unit) = threadController.post(block)

    /**
     * Counts surface creations. A texture whose stored count differs belongs to an earlier context
     * and needs a new id.
     */
    private var glContext = 0
    private var program = 0
    private var positionHandle = 0
    private var uvHandle = 0
    private var screenHandle = 0
    private var colorHandle = 0
    private var texturedHandle = 0
    /**
     * 4 vertices × 4 floats (x, y, u, v) × 4 bytes.
     */
    private val vertices = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()

    fun getRoot(): RenderStage? = stage

    /**
     * Fades are instant while the system's animations are off.
     */
    fun shouldFadeInstantly(): Boolean = android.provider.Settings.Global.getFloat(context.contentResolver,
        android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // Records the GL thread so that posted work can be run on it.
        threadController.thread = Thread.currentThread()
        // Bumping the counter makes every existing texture get a new id and be uploaded again on
        // its next bind.
        glContext++
        program = Shader(SHADER, emptyList()).apply { use() }.program
        positionHandle = GLES20.glGetAttribLocation(program, "a_position")
        uvHandle = GLES20.glGetAttribLocation(program, "a_uv")
        screenHandle = GLES20.glGetUniformLocation(program, "u_screen")
        colorHandle = GLES20.glGetUniformLocation(program, "u_color")
        texturedHandle = GLES20.glGetUniformLocation(program, "u_textured")
        // The stage is made once and kept when the surface is recreated.
        if (stage == null) stage = RenderStage(this)
        surfaceCreated.dispatch(Event())
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
        stage?.setSize(width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        threadController.thread = Thread.currentThread()
        // Queued blocks run before layout, so their changes appear in this frame.
        threadController.runQueue()
        // Until the stage exists a frame draws nothing, not even the clear color.
        val stage = stage ?: return
        onFrame.dispatch(Event())
        // Validation and transform updates come before drawing, which reads each object's
        // worldTransform.
        stage.validate()
        stage.updateTransforms()
        GLES20.glClearColor(0.45f, 0.62f, 0.8f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glUseProgram(program)
        // The shader divides by this size: pixel (0, 0) maps to clip (-1, 1), the top-left corner.
        GLES20.glUniform2f(screenHandle, stage.getWidth().toFloat(), stage.getHeight().toFloat())
        stage.children.forEach { draw(it) }
    }

    private fun draw(o: DisplayObject) {
        // A hidden or fully transparent object also skips all of its children.
        if (!o.isVisible || o.worldAlpha <= 0f) return
        o.render()
        // Selects the quad program again, whatever render left selected.
        GLES20.glUseProgram(program)
        when (o) {
            is TextField -> o.getTexture().let { drawQuad(o, it.width.toFloat(), it.height.toFloat(), it) }
            is Sprite -> o.texture?.let { drawQuad(o, it.width.toFloat(), it.height.toFloat(), it) }
            is ColorBox -> drawQuad(o, o.width, o.height, null)
        }
        // Children are drawn after their parent, so they appear on top of it.
        if (o is Container) o.children.forEach { draw(it) }
    }

    private fun drawQuad(o: DisplayObject, width: Float, height: Float, texture: Texture?) {
        val m = o.worldTransform
        vertices.clear()
        for ((x, y) in listOf(0f to 0f, width to 0f, 0f to height, width to height)) {
            // Applies the object's affine transform, x' = m0·x + m1·y + m2. For example, with
            // identity scale and m2 = 50, corner (width, 0) lands at x = width + 50.
            vertices.put(m[0] * x + m[1] * y + m[2]).put(m[3] * x + m[4] * y + m[5])
            // uv runs from 0 to 1 across the quad. A zero size gives 0 instead of dividing by
            // zero.
            vertices.put(if (width == 0f) 0f else x / width).put(if (height == 0f) 0f else y / height)
        }
        val color = o.color
        // Splits an RGB color into its channels. 0xFF8000 gives red 1, green about 0.5 and blue 0,
        // with the object's world alpha.
        GLES20.glUniform4f(colorHandle, (color shr 16 and 255) / 255f, (color shr 8 and 255) / 255f, (color and 255) / 255f, o.worldAlpha)
        // The shader multiplies by the texture sample only when this value is above 0.5.
        GLES20.glUniform1f(texturedHandle, if (texture != null) 1f else 0f)
        if (texture != null) bind(texture)
        vertices.position(0)
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 16, vertices)
        GLES20.glEnableVertexAttribArray(positionHandle)
        vertices.position(2)
        GLES20.glVertexAttribPointer(uvHandle, 2, GLES20.GL_FLOAT, false, 16, vertices)
        GLES20.glEnableVertexAttribArray(uvHandle)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * Uploads the bitmap when the texture is new to this GL context or has a new bitmap.
     */
    private fun bind(texture: Texture) {
        // A texture from another context gets a fresh id and is marked for upload.
        if (texture.glContext != glContext) {
            val ids = IntArray(1)
            GLES20.glGenTextures(1, ids, 0)
            texture.glId = ids[0]
            texture.glContext = glContext
            texture.dirty = true
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.glId)
        // An unchanged bitmap is only bound, not uploaded again.
        if (!texture.dirty) return
        texture.dirty = false
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, texture.bitmap, 0)
    }

    private companion object {
        /**
         * Vertex positions arrive in pixels. The vertex stage maps them to clip space and flips y,
         * because pixel y grows downward.
         */
        const val SHADER = """
            #ifdef VERTEX
            attribute vec2 a_position;
            attribute vec2 a_uv;
            uniform vec2 u_screen;
            varying vec2 v_uv;
            void main() {
                v_uv = a_uv;
                vec2 p = a_position / u_screen * 2.0 - 1.0;
                gl_Position = vec4(p.x, -p.y, 0.0, 1.0);
            }
            #endif
            #ifdef FRAGMENT
            precision mediump float;
            uniform vec4 u_color;
            uniform float u_textured;
            uniform sampler2D u_texture;
            varying vec2 v_uv;
            void main() {
                vec4 color = u_color;
                if (u_textured > 0.5) color *= texture2D(u_texture, v_uv);
                gl_FragColor = color;
            }
            #endif"""
    }
}
