/*
 * A shared singleton easing curve given to PolylineInterpolator as four points, the first (0, 0.3)
 * and the last (1, 1).
 */
package animation;

import rs.lib.mp.interpolator.InterpolationPoint;
import rs.lib.mp.interpolator.PolylineInterpolator;

public final class KeyframeEasing extends PolylineInterpolator {

   public static final KeyframeEasing INSTANCE = new KeyframeEasing();

   private KeyframeEasing() {
      super(new InterpolationPoint[]{
         new InterpolationPoint(0f, 0.3f),
         new InterpolationPoint(0.4f, 0.45f),
         new InterpolationPoint(0.6f, 0.9f),
         new InterpolationPoint(1f, 1f)
      });
   }

}
