package yo.lib.mp.gl.landscape.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How a photo landscape's photo is shown: its horizon level (a row of the photo, -1 while unset),
 * the rotation that turns the photo upright, whether its sky is shown and whether the sky's outline
 * is to be blurred.
 */
public class LandscapeViewManifest {
    private int horizonLevel = -1;
    private int rotation;
    private boolean wantSky;
    private boolean outlineBlurRequired;

    public int getHorizonLevel() {
        return horizonLevel;
    }

    public void setHorizonLevel(int horizonLevel) {
        this.horizonLevel = horizonLevel;
    }

    public boolean isHorizonLevelSet() {
        return horizonLevel >= 0;
    }

    public int getRotation() {
        return rotation;
    }

    public boolean getWantSky() {
        return wantSky;
    }

    public void setOutlineBlurRequired(boolean required) {
        outlineBlurRequired = required;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("horizonLevel", horizonLevel).put("rotation", rotation).put("wantSky", wantSky)
                .put("outlineBlurRequired", outlineBlurRequired);
    }

    void readJson(JSONObject json) {
        horizonLevel = json.optInt("horizonLevel", -1);
        rotation = json.optInt("rotation");
        wantSky = json.optBoolean("wantSky");
        outlineBlurRequired = json.optBoolean("outlineBlurRequired");
    }
}
