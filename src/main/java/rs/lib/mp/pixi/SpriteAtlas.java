/*
 * Loads textures from <folder>/<name>.png through the asset manager and caches each by name, so
 * each file is decoded once; sprites and frame arrays both come through getTexture.
 */
package rs.lib.mp.pixi;

import android.content.res.AssetManager;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Named textures, read from the PNG files of an asset folder.
 */
public class SpriteAtlas {
    private final AssetManager assets;
    private final String folder;
    private final Map<String, Texture> textures = new HashMap<>();

    public SpriteAtlas(AssetManager assets, String folder) {
        this.assets = assets;
        this.folder = folder;
    }

    public Texture getTexture(String name) {
        Texture texture = textures.get(name);
        if (texture != null) return texture;
        try (InputStream in = assets.open(folder + "/" + name + ".png")) {
            texture = new Texture(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            // A missing or unreadable file becomes IllegalArgumentException and nothing is cached,
            // so a later call tries again.
            throw new IllegalArgumentException("No texture " + name + " in " + folder, e);
        }
        textures.put(name, texture);
        return texture;
    }

    public Sprite createSprite(String name) {
        return new Sprite(getTexture(name));
    }

    /**
     * The frames <name>_0, <name>_1 ... up to the first missing one.
     */
    public Texture[] getTextureArray(String name) {
        java.util.List<Texture> frames = new java.util.ArrayList<>();
        // The next frame's index is the list size: after walk_0 and walk_1 it asks for walk_2, and
        // the first failure returns what was found, an empty array if walk_0 is missing.
        try {
            while (true) frames.add(getTexture(name + "_" + frames.size()));
        } catch (IllegalArgumentException e) {
            return frames.toArray(new Texture[0]);
        }
    }
}
