package sky;

import app.landscape.LandscapeViewModel;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Signal;
import rs.lib.mp.pixi.Point;
import rs.lib.mp.pixi.Stage;

/**
 * The sky of a landscape's view model: where the sun and the moon stand on the stage and how they
 * look. The sun crosses the stage from left to right over the day and stands above the stage's
 * middle height by its elevation; the moon stands opposite it. Changes come with the view model's.
 */
public class SkyModel {
    public final LandscapeViewModel landscapeContext;
    public final Signal<DeltaEvent> onChange;

    /**
     * What the sky's reflection in water is taken from.
     */
    public static class ReflectionSource {
        public final SkyModel model;

        public ReflectionSource(SkyModel model) {
            this.model = model;
        }
    }

    public SkyModel(LandscapeViewModel context) {
        landscapeContext = context;
        onChange = context.onChange;
    }

    public LandscapeViewModel getLandscapeContext() {
        return landscapeContext;
    }

    private float elevation() {
        return landscapeContext.getMomentModel().getAstro().sun.elevation;
    }

    public void findSunPoint(Point point) {
        find(point, elevation(), 0);
    }

    public void findMoonPoint(Point point) {
        // The moon takes the sun's elevation, negated.
        find(point, -elevation(), 0.5f);
    }

    private void find(Point point, float elevation, float phase) {
        Stage stage = landscapeContext.getStage();
        long time = landscapeContext.getMomentModel().getMoment().getTime();
        // Fraction of the UTC day that has passed: 6:00 UTC gives 0.25.
        float day = (time % 86400000L) / 86400000f;
        // The phase shifts the body around the stage and wraps: day 0.75 with the moon's 0.5 puts
        // x at a quarter of the width.
        point.x = ((day + phase) % 1f) * stage.getWidth();
        // Elevation 90 is the top, 0 the middle height and -90 the bottom. With height 400 and
        // elevation 45, y is 100.
        point.y = stage.getHeight() / 2f * (1 - elevation / 90f);
    }

    public float sunDiameter() {
        return 40;
    }

    public float moonDiameter() {
        return 30;
    }

    public float scale() {
        return landscapeContext.getStage().getUiManager().scale;
    }

    /**
     * White high in the sky, orange near the horizon.
     */
    public int sunColor() {
        float high = Math.max(0f, Math.min(1f, elevation() / 20f));
        // Red stays full. Green goes from 0x99 to 0xff and blue from 0x33 to 0xff as elevation
        // rises to 20 degrees; at 10 degrees, green is 0xcc and blue 0x99.
        return 0xff0000 | (Math.round(0x99 + 0x66 * high) << 8) | Math.round(0x33 + 0xcc * high);
    }
}
