package rs.lib.mp.pixi;

import android.graphics.Bitmap;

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
    public boolean dirty = true;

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
}
