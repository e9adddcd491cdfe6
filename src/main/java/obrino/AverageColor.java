/*
 * Computes one ARGB color by summing each channel over the first pixel row of a bitmap and
 * dividing every sum by the width.
 */
package obrino;

import android.graphics.Bitmap;
import android.graphics.Color;

public class AverageColor {

	public static int averageColor(Bitmap bitmap) {
		boolean hasAlpha = bitmap.hasAlpha();
		int width = bitmap.getWidth();
		// Only the first row of the bitmap is sampled.
		int[] pixels = new int[width];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), 1);
		int red = 0;
		int green = 0;
		int blue = 0;
		int alpha = 0;

		for (int pixel : pixels) {
			red += pixel >> 16 & 255;
			green += 255 & pixel >> 8;
			blue += pixel & 255;
			if (hasAlpha) {
				alpha += pixel >>> 24;
			}
		}


		// Integer division truncates, so red values 10 and 13 average to 11; a bitmap without
		// alpha always yields alpha 255.
		return Color.argb(hasAlpha ? alpha / width : 255, red / width, green / width, blue / width);
	}

	public static void applyHsvRange(HsvRange hsvRange) {
	}
}
