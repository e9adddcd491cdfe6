package rs.lib.mp.pixi;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * An image for the GL renderer; it goes to the GPU when first drawn.
 */
public class Texture {
    private Bitmap bitmap;
    /**
     * The GL texture, valid in the GL context numbered glContext; dirty when the bitmap is new.
     */
    public int glId;
    public int glContext;
    /**
     * Starts true, so the first bind uploads the bitmap.
     */
    public boolean dirty = true;
    private boolean mipmapsRequested;

    public Texture(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        dirty = true;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    /**
     * Makes the next bind build the mipmaps from level 0.
     */
    public void requestMipmapsGeneration() {
        mipmapsRequested = true;
    }

    /**
     * Binds the texture to the texture unit, uploading it first when it is new or changed.
     */
    public void bind(int unit) {
        // The unit counts from GL_TEXTURE0: unit 1 selects GL_TEXTURE1.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        // 0 means no GL texture yet. release() sets it back to 0, so the next bind creates the
        // texture and uploads it again.
        if (glId == 0) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            glId = ids[0];
            dirty = true;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, glId);
        if (dirty) {
            dirty = false;
            // Every upload resets MIN_FILTER to linear, so mipmaps made before a setBitmap are not
            // used again unless they are requested anew.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            upload();
        }
        // Runs after the upload, so the mipmaps are built from the current bitmap. It is a
        // one-shot request.
        if (mipmapsRequested) {
            mipmapsRequested = false;
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        }
    }

    protected void upload() {
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }

    public void release() {
        // Deletes only the GL object; the bitmap is kept for a later upload.
        if (glId != 0) GLES20.glDeleteTextures(1, new int[]{glId}, 0);
        glId = 0;
    }
}
