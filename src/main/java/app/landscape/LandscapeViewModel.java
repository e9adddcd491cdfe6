package app.landscape;

import moment.MomentModel;
import render.GlRenderer;

/**
 * What a landscape is shown with: the renderer and the moment (time and weather).
 */
public class LandscapeViewModel {
    public final GlRenderer renderer;
    public final MomentModel momentModel;

    public LandscapeViewModel(GlRenderer renderer, MomentModel momentModel) {
        this.renderer = renderer;
        this.momentModel = momentModel;
    }
}
