package yo.lib.mp.gl.landscape.model;

/**
 * What changed in a landscape's info: its custom JSON.
 */
public class LandscapeInfoDelta {
    /**
     * apply() always sets this to true.
     */
    public boolean customJson;
}
