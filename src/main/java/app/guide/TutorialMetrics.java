package app.guide;

/**
 * Sizes of the tutorial art.
 */
public class TutorialMetrics {
    /**
     * The finger sprite's scale before the UI scale: its art is drawn for a 3x screen.
     */
    public static float getFingerScale() {
        // At a UI scale of 3 the finger is drawn at its art's size.
        return 1 / 3f;
    }
}
