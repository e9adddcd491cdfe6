package p6

import android.opengl.GLES20
import rs.lib.mp.pixi.Rectangle
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Draws a rectangle with the program in use: its attributes a_position get the corners of the
 * rectangle (clip space) and a_uv those of the uv rectangle.
 */
class Quad {
    /**
     * Four vertices of x, y, u, v floats at 4 bytes each, 64 bytes, in native order as GL reads
     * them.
     */
    private val vertices = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()

    fun draw(rect: Rectangle, uv: Rectangle) {
        val program = IntArray(1)
        // Reads the program in use at each draw, so the caller must have one bound.
        GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, program, 0)
        vertices.clear()
        // Corner order (0,0), (1,0), (0,1), (1,1) lets the triangle strip cover the rectangle with
        // two triangles.
        for ((fx, fy) in listOf(0f to 0f, 1f to 0f, 0f to 1f, 1f to 1f)) {
            vertices.put(rect.x + rect.width * fx).put(rect.y + rect.height * fy)
            vertices.put(uv.x + uv.width * fx).put(uv.y + uv.height * fy)
        }
        val position = GLES20.glGetAttribLocation(program[0], "a_position")
        val uvHandle = GLES20.glGetAttribLocation(program[0], "a_uv")
        vertices.position(0)
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, vertices)
        GLES20.glEnableVertexAttribArray(position)
        // glGetAttribLocation returns -1 when the program has no active a_uv, and then uv is
        // skipped.
        if (uvHandle >= 0) {
            // The stride is 16 bytes, and uv starts at the third float.
            vertices.position(2)
            GLES20.glVertexAttribPointer(uvHandle, 2, GLES20.GL_FLOAT, false, 16, vertices)
            GLES20.glEnableVertexAttribArray(uvHandle)
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }
}
