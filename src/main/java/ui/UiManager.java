package ui;

import java.util.HashMap;
import java.util.Map;

import font.FontManager;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/**
 * The GL UI's scale (pixels per dp), fonts and color scheme.
 */
public class UiManager {
    public float scale;
    private final FontManager fontManager;
    private final Signal<Event> onSchemeChange = new Signal<>();
    private final Map<String, Object> scheme = new HashMap<>();

    public UiManager(float scale) {
        this.scale = scale;
        fontManager = new FontManager(scale);
        // White is stored as RGB with no alpha byte. The alpha is kept apart under "alpha",
        // defaulting to 1.
        scheme.put("color", 0xffffff);
        scheme.put("alpha", 1f);
    }

    public FontManager getFontManager() {
        return fontManager;
    }

    /**
     * A missing key unboxes null and throws NullPointerException. A key holding a value of another
     * type throws ClassCastException.
     */
    public int getColor(String key) {
        return (Integer) scheme.get(key);
    }

    public float getFloat(String key) {
        return (Float) scheme.get(key);
    }

    /**
     * The stage takes the theme (its fonts are this manager's): tells the controls of the new
     * scheme.
     */
    public void setTheme(app.landscape.LandscapeTheme theme) {
        onSchemeChange.dispatch(new Event());
    }

    public Signal<Event> getOnSchemeChange() {
        return onSchemeChange;
    }
}
