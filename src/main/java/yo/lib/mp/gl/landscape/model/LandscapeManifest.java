package yo.lib.mp.gl.landscape.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A landscape's drawing size in pixels, the height of its horizon and its water, if any; a photo
 * landscape's name, type and default view. A photo landscape keeps it as JSON (serializeToString).
 */
public class LandscapeManifest {
    public int width;
    public int height;
    public float horizonLevel;
    public WaterManifest water;
    private String name;
    private String type;
    private final LandscapeViewManifest defaultView = new LandscapeViewManifest();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public LandscapeViewManifest getDefaultView() {
        return defaultView;
    }

    public String serializeToString() {
        try {
            return new JSONObject().put("name", name).put("type", type).put("width", width).put("height", height)
                    .put("horizonLevel", horizonLevel).put("views", new JSONArray().put(defaultView.toJson())).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void deserialize(String text) {
        try {
            JSONObject json = new JSONObject(text);
            name = json.optString("name", null);
            type = json.optString("type", null);
            width = json.optInt("width");
            height = json.optInt("height");
            horizonLevel = (float) json.optDouble("horizonLevel", 0);
            JSONArray views = json.optJSONArray("views");
            if (views != null && views.length() > 0) defaultView.readJson(views.getJSONObject(0));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Not a landscape manifest: " + text, e);
        }
    }

    public LandscapeManifest copy() {
        LandscapeManifest copy = new LandscapeManifest();
        copy.deserialize(serializeToString());
        copy.water = water;
        return copy;
    }
}
