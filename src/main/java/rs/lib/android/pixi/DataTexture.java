package rs.lib.android.pixi;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

import render.RenderStage;
import rs.lib.mp.pixi.Texture;

/**
 * A texture made from raw pixel bytes: 1 byte a pixel is luminance, 2 luminance and alpha, 3 RGB,
 * 4 RGBA. sampleSize tells how much smaller than the full-size image the data is.
 */
public class DataTexture extends Texture {
    private final int width;
    private final int height;
    private final int bytesPerPixel;
    private final ByteBuffer data;
    private final int sampleSize;

    public DataTexture(RenderStage renderFactory, int width, int height, int bytesPerPixel, ByteBuffer data, int sampleSize) {
        super(null);
        this.width = width;
        this.height = height;
        this.bytesPerPixel = bytesPerPixel;
        this.data = data;
        this.sampleSize = sampleSize;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    @Override
    protected void upload() {
        // Any byte count other than 1, 2 or 3 is taken as RGBA.
        int format = bytesPerPixel == 1 ? GLES20.GL_LUMINANCE : bytesPerPixel == 2 ? GLES20.GL_LUMINANCE_ALPHA
            : bytesPerPixel == 3 ? GLES20.GL_RGB : GLES20.GL_RGBA;
        // Rows of 1, 2 or 3 bytes a pixel need not end on a 4-byte boundary. For example, an RGB
        // row 5 pixels wide is 15 bytes, so the alignment must be 1.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        // The upload reads from the buffer's start, whatever position it was left at.
        data.position(0);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format, GLES20.GL_UNSIGNED_BYTE, data);
    }
}
