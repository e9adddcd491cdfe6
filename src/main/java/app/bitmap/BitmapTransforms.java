package app.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import geometry.RectFitter;

import app.photo.PhotoData;

public class BitmapTransforms {
    public static Bitmap rotate(Bitmap bitmap, int rotate) {
        Matrix matrix = new Matrix();
        rotate = rotate % 360;
        matrix.setRotate(rotate);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    public static Bitmap rotateWithMask(int rotation, Bitmap source, Bitmap mask) {
        Bitmap rotated;
        int srcW = source.getWidth();
        int srcH = source.getHeight();

        // Integer division makes 90 and 270 (also 450, -90 and the like) odd multiples, so the
        // output canvas takes the source's height as its width.
        if ((rotation / 90) % 2 != 0) {
            // Rotated by 90 or 270: swap width and height
            int tmp = srcW;
            srcW = srcH;
            srcH = tmp;
        }

        rotated = Bitmap.createBitmap(srcW, srcH, Bitmap.Config.ARGB_8888);
        // The corners left uncovered by a non-multiple-of-90 rotation stay transparent rather than
        // holding leftover pixels.
        rotated.eraseColor(Color.TRANSPARENT);
        Canvas tempCanvas = new Canvas(rotated);

        Matrix tempCanvasMatrix = new Matrix();
        // Uses the unswapped source size, because the translation must match the source before
        // rotation.
        applyRotation(tempCanvasMatrix, rotation, source.getWidth(), source.getHeight());
        tempCanvas.concat(tempCanvasMatrix);
        tempCanvas.drawBitmap(source, 0, 0, null);

        if (mask == null) {
            return rotated;
        }

        // apply mask
        Paint paint = new Paint();
        // DST_OUT erases the rotated image wherever the mask is opaque, in proportion to the
        // mask's alpha.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        Matrix maskScaleMatrix = new Matrix();
        if (mask.getWidth() != source.getWidth()) {
            // The mask is drawn under the rotation, so it is scaled to the source's own width,
            // uniformly on both axes.
            float scale = ((float) source.getWidth()) / mask.getWidth();
            maskScaleMatrix.setScale(scale, scale);
        }
        tempCanvas.drawBitmap(mask, maskScaleMatrix, paint);
        return rotated;
    }

    /**
     * Renders the photo scaled to the given width, with its mask tinted and drawn over it.
     */
    public static Bitmap scaledThumbnail(PhotoData photoData, int toWidth) {
        final Bitmap photo = photoData.photo;

        int pWidth = photo.getWidth();
        int pHeight = photo.getHeight();
        int manifestRotation = photoData.landscapeInfo.getManifest().getDefaultView().getRotation();
        if ((manifestRotation / 90) % 2 != 0) {
            int tmp = pWidth; // swap width/height
            pWidth = pHeight;
            pHeight = tmp;
        }

        // Keeps the rotated aspect ratio. A 400x300 rotated photo at toWidth 200 gives 200 / 400 *
        // 300 = 150.
        int toHeight = (int) ((float) toWidth / pWidth * pHeight);

        Rect tileRect = new Rect(0, 0, toWidth, toHeight);
        Matrix fitMatrix = new Matrix();
        // The matrix is built from the unrotated bitmap size, and the rotation is passed in
        // separately.
        RectFitter.computeMatrix(photoData.photo.getWidth(),
                photoData.photo.getHeight(),
                tileRect, fitMatrix, manifestRotation);

        Bitmap tileBitmap = Bitmap.createBitmap(toWidth, toHeight, Bitmap.Config.ARGB_8888);
        Canvas tileCanvas = new Canvas(tileBitmap);
        tileCanvas.setMatrix(fitMatrix);
        tileCanvas.drawBitmap(photo, 0, 0, null);

        // rasterize the mask with the same transform as the photo
        Bitmap maskedFrame = Bitmap.createBitmap(toWidth, toHeight, Bitmap.Config.ARGB_8888);
        tileCanvas.setBitmap(maskedFrame);
        // Setting a new bitmap on the canvas may reset its matrix, so the transform is set again.
        // The mask then lines up with the photo pixels.
        tileCanvas.setMatrix(fitMatrix);

        // apply respective mask
        Matrix maskScaleMatrix = new Matrix();
        if (photo.getWidth() != photoData.mask.getWidth()) {
            // Maps mask pixels onto photo pixels before fitMatrix applies. A 1000px photo with a
            // 500px mask gives scale 2.
            float scale  = ((float) photo.getWidth()) / photoData.mask.getWidth();
            maskScaleMatrix.setScale(scale, scale);
        }
        tileCanvas.drawBitmap(photoData.mask, maskScaleMatrix, null);


        // tint the mask
        Paint blendPaint = new Paint();
        // SRC_IN keeps the mask's alpha and replaces its colour with the fixed tint.
        blendPaint.setColorFilter(new PorterDuffColorFilter(0xFF84C2FF, PorterDuff.Mode.SRC_IN));
        Canvas maskedCanvas = new Canvas(maskedFrame);
        maskedCanvas.drawBitmap(maskedFrame, 0, 0, blendPaint);

        // draw the tinted mask over the photo, partly transparent
        Canvas overlayCanvas = new Canvas(tileBitmap);
        blendPaint = new Paint();
        // 180 out of 255 leaves the photo partly visible under the tint.
        blendPaint.setAlpha(180);
        overlayCanvas.drawBitmap(maskedFrame, 0, 0, blendPaint);
        // The temporary frame is only needed until it has been drawn onto tileBitmap.
        maskedFrame.recycle();

        return tileBitmap;
    }

    /**
     * Returns the original size divided by the fit size on the limiting axis, so callers divide by
     * it. 800x600 into 400x400 gives min(600/400, 800/400) = 1.5.
     */
    public static float fitScale(float wOrig, float hOrig, float wFit, float hFit) {
        // Fit the image
        return Math.min(hOrig / hFit,
                wOrig / wFit);
    }

    /**
     * Android rotates clockwise about the origin, which pushes content into negative coordinates.
     * The translation brings it back to start at (0,0). Only 90, 180 and 270 get a translation.
     */
    public static void applyRotation(Matrix matrix, int rotation, float srcW, float srcH) {
        // rotate, then shift the result back into the visible area
        matrix.postRotate(rotation);
        if (rotation == 90) {
            // At 90 degrees (x,y) becomes (-y,x), so x spans [-srcH,0] and is shifted right by
            // srcH.
            matrix.postTranslate(srcH, 0);
        } else if (rotation == 180) {
            matrix.postTranslate(srcW, srcH);
        } else if (rotation == 270) {
            // At 270 degrees (x,y) becomes (y,-x), so y spans [-srcW,0] and is shifted down by
            // srcW.
            matrix.postTranslate(0, srcW);
        }
    }
}
