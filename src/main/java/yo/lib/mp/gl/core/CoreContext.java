/*
 * Each thread gets its own context on its first call to getThreadInstance, so the UI atlas is
 * built once per thread and later calls on that thread reuse it.
 */
package yo.lib.mp.gl.core;

import core.AppComponents;
import rs.lib.mp.pixi.SpriteAtlas;

/**
 * What GL code of one thread shares: the UI atlas (assets/ui).
 */
public class CoreContext {
    private static final ThreadLocal<CoreContext> instance = new ThreadLocal<>();

    public final SpriteAtlas uiAtlas = new SpriteAtlas(AppComponents.get().getContext().getAssets(), "ui");

    public static CoreContext getThreadInstance() {
        CoreContext context = instance.get();
        if (context == null) {
            context = new CoreContext();
            instance.set(context);
        }
        return context;
    }
}
