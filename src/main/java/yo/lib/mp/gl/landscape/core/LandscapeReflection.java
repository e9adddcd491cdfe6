/*
 * Holds the actors that the water reflects and redraws their marks into a 64×64 texture each time
 * the object renders. doRender fills the bitmap with the sky's ambient colour at full opacity. It
 * then marks each item with a dark stripe at the bottom, in the column of the actor's x across the
 * stage and with the item's own alpha.
 */
package yo.lib.mp.gl.landscape.core;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Bitmap;

import app.landscape.LandscapeViewModel;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Texture;
import sky.SkyModel;
import yo.lib.gl.stage.landscape.LandscapeActor;

/**
 * What the water reflects: the sky and the actors added to it, each with its own alpha. Its
 * texture is drawn at each frame, the sky's ambient colour with a mark of each actor.
 */
public class LandscapeReflection extends DisplayObject {
    private final LandscapeViewModel context;
    private final List<Item> items = new ArrayList<>();
    private final Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
    private final Texture texture = new Texture(bitmap);
    private SkyModel.ReflectionSource skySource;

    /**
     * An actor as it shows in the reflection.
     */
    public static class Item {
        public final LandscapeActor actor;
        private float alpha = 1;

        public Item(LandscapeActor actor) {
            this.actor = actor;
        }

        public float getAlpha() {
            return alpha;
        }

        public void setAlpha(float alpha) {
            this.alpha = alpha;
        }
    }

    public LandscapeReflection(LandscapeViewModel context) {
        this.context = context;
        name = "reflection";
    }

    public void setSkySource(SkyModel.ReflectionSource source) {
        skySource = source;
    }

    public SkyModel.ReflectionSource getSkySource() {
        return skySource;
    }

    public void add(Item item) {
        items.add(item);
    }

    public void remove(Item item) {
        items.remove(item);
    }

    public List<Item> getItems() {
        return items;
    }

    public Texture getTexture() {
        return texture;
    }

    @Override
    protected void doRender(float[] transform) {
        bitmap.eraseColor(0xff000000 | context.light.ambientColor());
        // At least 1, so an empty stage does not divide by zero.
        int width = Math.max(1, context.getStage().getWidth());
        for (Item item : items) {
            // On an 800-wide stage, an actor at x 400 lands in column 400 / 800 * 64 = 32;
            // off-stage actors are clamped to column 0 or 63.
            int x = Math.max(0, Math.min(63, (int) (item.actor.getX() / width * 64)));
            int alpha = Math.round(item.alpha * 255);
            // Writes rows 63 down to 56; setPixel replaces rather than blends, so a later item
            // wins in a shared column.
            for (int y = 0; y < 8; y++) bitmap.setPixel(x, 63 - y, alpha << 24 | 0x202020);
        }
        texture.setBitmap(bitmap);
    }
}
