package rs.lib.mp.pixi;

/**
 * A tap on an actor: action 0 when it goes down, 1 when it goes up; x in stage coordinates.
 */
public class InteractionEvent {
    public boolean consumed;
    /**
     * Fixed at construction; only consumed changes afterwards.
     */
    public final int action;
    public final float x;
    public final float y;

    public InteractionEvent(int action, float x, float y) {
        this.action = action;
        this.x = x;
        this.y = y;
    }
}
