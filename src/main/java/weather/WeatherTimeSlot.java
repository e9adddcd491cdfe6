package weather;

/**
 * One time of the forecast timeline: its label, its UTC time, whether it is the current one, and
 * its position along the timeline from 0 to 1.
 */
public class WeatherTimeSlot {
    public String label;
    public long time;
    public boolean current;
    /**
     * 0 at the timeline's start, 1 at its end.
     */
    public float position;

    public WeatherTimeSlot(String label, long time, boolean current, float position) {
        this.label = label;
        this.time = time;
        this.current = current;
        this.position = position;
    }
}
