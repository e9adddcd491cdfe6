/*
 * A touch's phase, BEGAN, MOVE or END, and its stage point, fixed at construction;
 * Stage.dispatchTouch picks a target on BEGAN and clears it on END.
 */
package rs.lib.mp.pixi;

import rs.lib.mp.event.Event;

/**
 * A touch at a point of the stage.
 */
public class TouchEvent extends Event {
    public static final int BEGAN = 0;
    public static final int MOVE = 1;
    public static final int END = 2;

    /**
     * Set when a handler handles the touch; bubbling to parents then stops.
     */
    public boolean consumed;
    private final int type;
    private final float x;
    private final float y;

    public TouchEvent(int type, float x, float y) {
        this.type = type;
        this.x = x;
        this.y = y;
    }

    public boolean isBegan() {
        return type == BEGAN;
    }

    public boolean isMove() {
        return type == MOVE;
    }

    public boolean isEnd() {
        return type == END;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
