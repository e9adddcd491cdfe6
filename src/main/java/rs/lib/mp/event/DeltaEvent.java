package rs.lib.mp.event;

/**
 * An event carrying what changed; the delta is read both as delta and as data.
 */
public class DeltaEvent extends Event {
    public final Object delta;
    public final Object data;

    public DeltaEvent(Object delta) {
        this.delta = delta;
        // The same object is held in both fields, so readers of either see the delta.
        this.data = delta;
    }
}
