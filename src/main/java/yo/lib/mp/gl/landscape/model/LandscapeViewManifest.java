package yo.lib.mp.gl.landscape.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How a photo landscape's photo is shown: its horizon level (a row of the photo, -1 while unset),
 * the rotation that turns the photo upright, whether its sky is shown and whether the sky's outline
 * is to be blurred, whether the sky mask came from the sky inference, and the blur of the mask's
 * edge (NaN while unset).
 */
public class LandscapeViewManifest {
    /**
     * -1 means unset; isHorizonLevelSet treats any negative value as unset.
     */
    private int horizonLevel = -1;
    private int rotation;
    private boolean wantSky;
    private boolean outlineBlurRequired;
    private boolean wasSkyAutoMasked;
    private float maskBlurRadius = Float.NaN;
    private float maskBlurScale = Float.NaN;

    /**
     * The manifest that lists this view.
     */
    final LandscapeManifest manifest;

    public LandscapeViewManifest(LandscapeManifest manifest) {
        this.manifest = manifest;
    }

    public int getHorizonLevel() {
        return horizonLevel;
    }

    public void setHorizonLevel(int horizonLevel) {
        this.horizonLevel = horizonLevel;
    }

    public boolean isHorizonLevelSet() {
        return horizonLevel >= 0;
    }

    public void resetHorizonLevel() {
        horizonLevel = -1;
    }

    public int getRotation() {
        return rotation;
    }

    /**
     * Turns the photo by degrees (a multiple of 90), keeping the rotation in 0..359.
     */
    public void rotate(int degrees) {
        // Java's % keeps the sign of the dividend, hence the added 360. From 0, rotate(-90) gives
        // (-90 + 360) % 360 = 270.
        rotation = ((rotation + degrees) % 360 + 360) % 360;
    }

    public void setWantSky(boolean wantSky) {
        this.wantSky = wantSky;
    }

    public boolean getWasSkyAutoMasked() {
        return wasSkyAutoMasked;
    }

    public void setWasSkyAutoMasked(boolean wasSkyAutoMasked) {
        this.wasSkyAutoMasked = wasSkyAutoMasked;
    }

    public float getMaskBlurRadius() {
        return maskBlurRadius;
    }

    public void setMaskBlurRadius(float maskBlurRadius) {
        this.maskBlurRadius = maskBlurRadius;
    }

    public float getMaskBlurScale() {
        return maskBlurScale;
    }

    public void setMaskBlurScale(float maskBlurScale) {
        this.maskBlurScale = maskBlurScale;
    }

    public void resetMaskBlur() {
        maskBlurRadius = Float.NaN;
        maskBlurScale = Float.NaN;
    }

    public boolean getWantSky() {
        return wantSky;
    }

    public void setOutlineBlurRequired(boolean required) {
        outlineBlurRequired = required;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("horizonLevel", horizonLevel).put("rotation", rotation).put("wantSky", wantSky)
                .put("outlineBlurRequired", outlineBlurRequired)
                .put("wasSkyAutoMasked", wasSkyAutoMasked).put("maskBlurRadius", blurJson(maskBlurRadius))
                .put("maskBlurScale", blurJson(maskBlurScale));
    }

    private static Object blurJson(float value) {
        // JSON has no NaN, so an unset blur is written as null.
        return Float.isNaN(value) ? JSONObject.NULL : (Object) (double) value;
    }

    void readJson(JSONObject json) {
        // A missing horizonLevel reads as -1, unset. The other missing fields read as 0 or false.
        horizonLevel = json.optInt("horizonLevel", -1);
        rotation = json.optInt("rotation");
        wantSky = json.optBoolean("wantSky");
        outlineBlurRequired = json.optBoolean("outlineBlurRequired");
        wasSkyAutoMasked = json.optBoolean("wasSkyAutoMasked");
        // A null or missing blur reads back as NaN, unset.
        maskBlurRadius = (float) json.optDouble("maskBlurRadius", Double.NaN);
        maskBlurScale = (float) json.optDouble("maskBlurScale", Double.NaN);
    }
}
