package yo.lib.mp.gl.landscape.model;

import android.graphics.RectF;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A landscape's drawing size in pixels, the height of its horizon and its water, if any; a photo
 * landscape's name, type and views, the first its default view, and the display of each screen
 * orientation that a view was fitted to. A photo landscape keeps it as JSON (serializeToString).
 */
public class LandscapeManifest {
    public int width;
    public int height;
    public float horizonLevel;
    public WaterManifest water;
    /** The landscape's icon, a drawable resource (0 for none). */
    public int drawableId;
    private String name;
    private String type;
    /**
     * There is always at least one view, so getDefaultView can take index 0.
     */
    private final List<LandscapeViewManifest> views = new ArrayList<>(Collections.singletonList(new LandscapeViewManifest(this)));
    private final Map<Integer, RectF> orientationInfos = new HashMap<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public LandscapeViewManifest getDefaultView() {
        return views.get(0);
    }

    public List<LandscapeViewManifest> getViews() {
        return views;
    }

    /**
     * The part of the photo (0..1 of its size) shown in a screen orientation, once panned and cropped.
     */
    public RectF getOrientationInfo(int orientation) {
        return orientationInfos.get(orientation);
    }

    public void setOrientationInfo(int orientation, RectF info) {
        orientationInfos.put(orientation, info);
    }

    /**
     * Forgets how the views were fitted to each screen orientation, as after a rotation.
     */
    public void resetDisplayModeParams() {
        orientationInfos.clear();
    }

    public String serializeToString() {
        try {
            JSONArray viewsJson = new JSONArray();
            for (LandscapeViewManifest view : views) viewsJson.put(view.toJson());
            JSONObject orientations = new JSONObject();
            for (Map.Entry<Integer, RectF> e : orientationInfos.entrySet()) {
                RectF r = e.getValue();
                // Each rect is stored as [left, top, right, bottom] under its orientation written
                // as a decimal string.
                orientations.put(e.getKey().toString(), new JSONArray().put(r.left).put(r.top).put(r.right).put(r.bottom));
            }
            // A null name or type makes JSONObject drop the key; deserialize's optString(...,
            // null) reads it back as null. drawableId and water are not written.
            return new JSONObject().put("name", name).put("type", type).put("width", width).put("height", height)
                    .put("horizonLevel", horizonLevel).put("views", viewsJson).put("orientations", orientations).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void deserialize(String text) {
        try {
            JSONObject json = new JSONObject(text);
            name = json.optString("name", null);
            type = json.optString("type", null);
            // A missing width or height reads as 0.
            width = json.optInt("width");
            height = json.optInt("height");
            horizonLevel = (float) json.optDouble("horizonLevel", 0);
            JSONObject orientations = json.optJSONObject("orientations");
            orientationInfos.clear();
            // A key that is not an integer throws NumberFormatException.
            for (Iterator<String> keys = orientations == null ? Collections.emptyIterator() : orientations.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONArray r = orientations.getJSONArray(key);
                orientationInfos.put(Integer.parseInt(key), new RectF((float) r.getDouble(0), (float) r.getDouble(1), (float) r.getDouble(2), (float) r.getDouble(3)));
            }
            JSONArray views = json.optJSONArray("views");
            // When views are absent or empty, the current list is kept, so a default view always
            // remains.
            if (views != null && views.length() > 0) {
                this.views.clear();
                for (int i = 0; i < views.length(); i++) {
                    LandscapeViewManifest view = new LandscapeViewManifest(this);
                    view.readJson(views.getJSONObject(i));
                    this.views.add(view);
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Not a landscape manifest: " + text, e);
        }
    }

    public LandscapeManifest copy() {
        LandscapeManifest copy = new LandscapeManifest();
        // This is a round trip through JSON, so views and orientation rects are fresh objects.
        // water is shared, not copied, and drawableId is left at 0.
        copy.deserialize(serializeToString());
        copy.water = water;
        return copy;
    }
}
