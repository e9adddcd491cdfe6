/*
 * Builds a min/max HSV window around one color. updateRange converts the color to HSV and widens
 * hue, saturation and value by amounts chosen from the color's saturation. It clamps hue to 0..360
 * and saturation and value to 0..1. getMinHsv and getMaxHsv return the arrays, or null before the
 * first updateRange.
 */
package obrino;

import android.graphics.Color;

import java.util.Arrays;

import app.logging.AppLog;

public class HsvRange {
	private float[] maxHsv;
	private float[] minHsv;
	private final float scale;

	private void computeHsvRange(int pixel) {
		float[] result = new float[3];
		Color.colorToHSV(pixel, result);
		float hue = result[0];
		float saturation = result[1];
		float value = result[2];
		AppLog.debug("pixel h=" + hue + ", s=" + saturation + ", v=" + value);
		float hueRange = 20.0f;
		float svRange;

		// Less saturated colors get a wider hue window and a narrower saturation window. For
		// example, hue 100, saturation 0.5 and value 0.6 give min [80, 0.3, 0.45] and max [120,
		// 0.7, 0.75], while saturation 0.1 uses ±40 hue and ±0.05 saturation.
		if (saturation < 0.2d) {
			hueRange = 40.0f;
			svRange = 0.05f;
		} else {
			svRange = 0.2f;
		}

		float sMaxOverride = Float.NaN;
		float sMinOverride;
		// Nearly grey colors: accept any hue and any low saturation.
		if (saturation < 0.06d) {
			svRange = 0.06f;
			// Example: saturation 0.03 gives a saturation window from 0 to about 0.09 and a hue
			// window from 0 to 360.
			sMinOverride = 0.0f;
			hueRange = 360.0f;
		} else {
			sMinOverride = Float.NaN;
		}

		float sMin = Float.isNaN(sMinOverride) ? saturation - svRange : sMinOverride;
		float sMax = Float.isNaN(sMaxOverride) ? saturation + svRange : sMaxOverride;

		this.minHsv = new float[3];
		this.minHsv[0] = Math.max(0.0f, hue - hueRange);
		this.minHsv[1] = Math.max(0.0f, sMin);
		this.minHsv[2] = Math.max(0.0f, value - 0.15f);

		this.maxHsv = new float[3];
		this.maxHsv[0] = Math.min(360.0f, hue + hueRange);
		this.maxHsv[1] = Math.min(1.0f, sMax);
		this.maxHsv[2] = Math.min(1.0f, value + 0.15f);

		AppLog.debug("myMinHsv=" + Arrays.toString(this.minHsv));
		AppLog.debug("myMaxHsv=" + Arrays.toString(this.maxHsv));
	}

	public float[] getMaxHsv() {
		return this.maxHsv;
	}

	public float[] getMinHsv() {
		return this.minHsv;
	}

	public HsvRange(int percent) {
		this.scale = percent / 100.0f;
	}

	public void updateRange(int color) {
		computeHsvRange(color);
	}
}
