package yo.lib.mp.gl.landscape.model;

/**
 * A landscape's drawing size in pixels, the height of its horizon and its water, if any.
 */
public class LandscapeManifest {
    public int width;
    public int height;
    public float horizonLevel;
    public WaterManifest water;
}
