package weather;

/**
 * One weather icon of the cells bar; iconId is a drawable, 0 for none.
 */
public class WeatherCell {
    public int iconId;
    public boolean visible;
    public boolean highlighted;

    public WeatherCell(int iconId, boolean visible) {
        this.iconId = iconId;
        this.visible = visible;
    }

    /**
     * Empty means it has no icon, whatever visible says.
     */
    public boolean isEmpty() {
        return iconId == 0;
    }
}
