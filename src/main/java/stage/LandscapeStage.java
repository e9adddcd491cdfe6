package stage;

import glview.LandscapeGlView;
import hud.LandscapeHud;
import rs.lib.mp.pixi.Stage;

/**
 * The landscape app's screen: the GL view (the surface) and its stage with the HUD.
 */
public class LandscapeStage {
    public final LandscapeHud hud;
    public final LandscapeGlView surface;

    public LandscapeStage(LandscapeGlView surface, LandscapeHud hud) {
        this.surface = surface;
        this.hud = hud;
    }

    /**
     * Read through the renderer each time, so it always gives the renderer's current stage.
     */
    public Stage getStageView() {
        return surface.getRenderer().getStage();
    }

    public Stage getStage() {
        return getStageView();
    }
}
