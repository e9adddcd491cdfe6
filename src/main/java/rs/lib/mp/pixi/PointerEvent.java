package rs.lib.mp.pixi;

/**
 * A touch as a display object's doMotion gets it: stage coordinates, down while the finger is on
 * the screen, dragging while it moves.
 */
public class PointerEvent {
    public final float x;
    public final float y;
    /**
     * Set by doMotion; DisplayObject.motion then marks the touch as consumed.
     */
    public boolean isHandled;
    private final TouchEvent touch;

    public PointerEvent(TouchEvent touch) {
        this.touch = touch;
        x = touch.getX();
        y = touch.getY();
    }

    /**
     * True for BEGAN and MOVE; false only for END.
     */
    public boolean isDown() {
        return !touch.isEnd();
    }

    public boolean isDragging() {
        return touch.isMove();
    }
}
