package rs.lib.mp.pixi;

/**
 * A width and a height in pixels.
 */
public class Size {
    /**
     * A plain holder with no checks; both values start at 0.
     */
    public int width;
    public int height;
}
