package yo.lib.mp.gl.landscape.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import core.AppComponents;
import files.PhotoFiles;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;
import rs.lib.mp.event.Signal;
import rs.lib.mp.pixi.Rectangle;

/**
 * What is known of a landscape: its id, its manifest and the custom JSON that the landscape keeps
 * its own options in. apply() stores the custom JSON (SharedPreferences "landscape_info") and
 * tells of the change. A photo landscape's id is the uri of its .yla; a file's path is its local
 * path unless one is set.
 */
public class LandscapeInfo {
    public final String id;
    public LandscapeManifest manifest;
    private String localPath;
    public final Water water = new Water();
    public final Signal<LandscapeInfoDelta> onChange = new Signal<>();
    private JsonObject customJson;
    public long trialTimestamp;
    public int trialDaysCounter;
    public boolean isNew;
    public boolean isNotified;

    /**
     * The part of the picture where water shows, in 0..1 of its size; null for all of it.
     */
    public static class Water {
        public Rectangle maskRect;
    }

    /**
     * The default view of the landscape, as its manifest tells of it.
     */
    public class ViewInfo {
        public LandscapeViewManifest getManifest() {
            return manifest.getDefaultView();
        }

        public LandscapeInfo getLandscapeInfo() {
            return LandscapeInfo.this;
        }
    }

    public LandscapeInfo(String id) {
        this(id, null);
    }

    public LandscapeInfo(String id, LandscapeManifest manifest) {
        this.id = id;
        this.manifest = manifest;
        // The custom JSON is stored under the id itself, and the notified flag under id +
        // ":notified".
        String stored = prefs().getString(id, null);
        isNotified = prefs().getBoolean(id + ":notified", false);
        // When nothing is stored, this starts from an empty object. Stored text that is not a JSON
        // object makes the constructor throw.
        customJson = stored == null ? new JsonObject(new java.util.HashMap<>()) : JsonElementKt.getJsonObject(Json.Default.parseToJsonElement(stored));
    }

    /**
     * The info of a landscape that the app holds, its manifest read from the asset
     * landscape/<id>/manifest.json (its icon named there as a drawable).
     */
    public static LandscapeInfo load(String id) {
        Context context = AppComponents.get().getContext();
        // An id of "seaside" reads the asset landscape/seaside/manifest.json.
        try (java.io.InputStream in = context.getAssets().open("landscape/" + id + "/manifest.json")) {
            org.json.JSONObject json = new org.json.JSONObject(new String(PhotoFiles.readBytes(in, false), java.nio.charset.StandardCharsets.UTF_8));
            LandscapeManifest manifest = new LandscapeManifest();
            // width, height and horizonLevel are required; a missing one throws JSONException
            // here.
            manifest.width = json.getInt("width");
            manifest.height = json.getInt("height");
            manifest.horizonLevel = (float) json.getDouble("horizonLevel");
            manifest.setName(json.optString("name", null));
            // getIdentifier gives 0 when no drawable has that name, the same as having no icon.
            if (json.has("icon")) manifest.drawableId = context.getResources().getIdentifier(json.getString("icon"), "drawable", context.getPackageName());
            if (json.has("water")) {
                manifest.water = new WaterManifest();
                // Only the presence of "water" is read, not its contents. The water's horizon
                // copies the manifest's.
                manifest.water.horizonLevel = manifest.horizonLevel;
            }
            return new LandscapeInfo(id, manifest);
        } catch (java.io.IOException | org.json.JSONException e) {
            // Every read or parse failure surfaces as IllegalStateException;
            // LandscapeInfoCollection turns it into null.
            throw new IllegalStateException("No manifest for landscape " + id, e);
        }
    }

    /**
     * Kinds of landscape uri: a web address, a landscape that the app holds (a plain id), a file,
     * a content uri.
     */
    public static boolean isRemote(String uri) {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    public static boolean isNative(String uri) {
        // Any uri with a scheme holds a colon, so only a bare id such as "seaside" counts as
        // native.
        return !uri.contains(":");
    }

    public static boolean isLocal(String uri) {
        return uri.startsWith("file:");
    }

    public static boolean isContentUrl(String uri) {
        return uri.startsWith("content:");
    }

    private static SharedPreferences prefs() {
        return AppComponents.get().getContext().getSharedPreferences("landscape_info", Context.MODE_PRIVATE);
    }

    public String getId() {
        return id;
    }

    public LandscapeManifest getManifest() {
        return manifest;
    }

    public void setManifest(LandscapeManifest manifest) {
        this.manifest = manifest;
    }

    public boolean getHasManifest() {
        return manifest != null;
    }

    public ViewInfo getDefaultView() {
        return new ViewInfo();
    }

    public String getLocalPath() {
        return localPath != null || !id.startsWith("file:") ? localPath : Uri.parse(id).getPath();
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public boolean isContentUri() {
        return id.startsWith("content:");
    }

    public JsonObject getCustomJson() {
        return customJson;
    }

    public void setCustomJson(JsonObject json) {
        customJson = json;
    }

    public void apply() {
        // Both keys are written in one edit. SharedPreferences.apply writes to disk in the
        // background, but later reads see the new values at once.
        prefs().edit().putString(id, customJson.toString()).putBoolean(id + ":notified", isNotified).apply();
        LandscapeInfoDelta delta = new LandscapeInfoDelta();
        // The only kind of change there is, so every apply marks it.
        delta.customJson = true;
        onChange.dispatch(delta);
    }
}
