package app.landscape;

/**
 * What changed in the landscape's view model: everything, the light, or the weather.
 */
public class ContextDelta {
    /**
     * apply() sets only all, leaving light and weather false.
     */
    public boolean all;
    public boolean light;
    public boolean weather;
}
