package yo.lib.mp.gl.landscape.core;

import rs.lib.mp.event.Event;

/**
 * A landscape's request to its host, such as "openAlarmClock".
 */
public class LandscapeHostEvent extends Event {
    /**
     * Set once at construction; the event carries nothing else.
     */
    public final String type;

    public LandscapeHostEvent(String type) {
        this.type = type;
    }
}
