/*
 * Makes a GL texture and a framebuffer that renders into it. create needs a current GL context
 * before the ids are used. release deletes both objects and zeroes the ids, so a second release
 * deletes nothing.
 */
package x5

import android.opengl.GLES20
import render.GlRenderer

/**
 * An offscreen render target: a framebuffer with an RGBA texture of width x height as its colour.
 */
class Framebuffer(renderer: GlRenderer, val width: Int, val height: Int) {
    var framebufferId = 0
        private set
    var textureId = 0
        private set

    fun create() {
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        textureId = ids[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        // Null data reserves width x height RGBA storage without uploading pixels, and its
        // contents stay undefined until something is drawn into it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
        GLES20.glGenFramebuffers(1, ids, 0)
        framebufferId = ids[0]
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId)
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0)
        // Rebinds the default framebuffer, so later drawing goes to the screen rather than to this
        // target.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    }

    fun release() {
        if (framebufferId != 0) GLES20.glDeleteFramebuffers(1, intArrayOf(framebufferId), 0)
        if (textureId != 0) GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
        framebufferId = 0
        textureId = 0
    }
}
