package rs.lib.mp.pixi;

import java.util.List;

import rs.lib.gl.ui.UiControl;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.thread.ThreadController;
import ui.UiManager;

/**
 * The root of a display tree: its size is the surface's. It lays out the controls that were
 * invalidated and hands touches to the interactive object under them.
 */
public class Stage extends Container {
    public final Signal<Event> onResize = new Signal<>();
    private final UiManager uiManager;
    private final ThreadController threadController;
    private int width;
    private int height;
    private boolean layoutInvalid;
    private DisplayObject touchTarget;

    public Stage(UiManager uiManager, ThreadController threadController) {
        this.uiManager = uiManager;
        this.threadController = threadController;
        name = "stage";
        // The stage is its own stage, so doInit and doStageAdded run on it at construction.
        setStage(this);
    }

    public UiManager getUiManager() {
        return uiManager;
    }

    @Override
    public ThreadController getThreadController() {
        return threadController;
    }

    /**
     * The renderer that draws this stage.
     */
    public render.GlRenderer getRenderer() {
        return null;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isPortraitOrientation() {
        return height > width;
    }

    public void setSize(int width, int height) {
        // onResize fires only on an actual change.
        if (this.width == width && this.height == height) return;
        this.width = width;
        this.height = height;
        onResize.dispatch(new Event());
    }

    public void invalidateLayout() {
        layoutInvalid = true;
    }

    /**
     * Lays out the invalid controls, parents before children, until none is left.
     */
    public void validate() {
        // A control's validate may invalidate the layout again, which makes another pass. The
        // passes stop at 10 even if layoutInvalid is still true.
        for (int pass = 0; pass < 10 && layoutInvalid; pass++) {
            layoutInvalid = false;
            validate(getChildren());
        }
    }

    private void validate(List<DisplayObject> children) {
        // Works on a copy, so controls may add or remove children while they validate.
        for (DisplayObject child : children.toArray(new DisplayObject[0])) {
            if (child instanceof UiControl) ((UiControl) child).validate();
            if (child instanceof Container) validate(((Container) child).getChildren());
        }
    }

    /**
     * Brings the world transform and alpha of every visible object up to date, for drawing.
     */
    public void updateTransforms() {
        updateTransforms(getChildren());
    }

    private void updateTransforms(List<DisplayObject> children) {
        for (DisplayObject child : children) {
            // A hidden object's whole subtree is skipped, and its transforms stay stale until it
            // is shown again.
            if (!child.isVisible()) continue;
            child.updateWorldTransform();
            if (child instanceof Container) updateTransforms(((Container) child).getChildren());
        }
    }

    /**
     * A touch goes to the topmost interactive object under it when it begins, and the moves and
     * the end go to the same one; it bubbles to interactive parents until it is consumed.
     */
    public void dispatchTouch(TouchEvent event) {
        // The target is chosen only on BEGAN; a MOVE or END with no target set goes nowhere.
        if (event.isBegan()) touchTarget = findTarget(this, event.getX(), event.getY());
        DisplayObject target = touchTarget;
        // Cleared before dispatch, but the local copy still receives the END.
        if (event.isEnd()) touchTarget = null;
        // Every interactive object on the way gets the onMotion signal and then motion().
        // Consumption is checked only before moving to the next ancestor, and non-interactive ones
        // are passed over.
        for (DisplayObject o = target; o != null && !event.consumed; o = o.parent) {
            if (!o.isInteractive()) continue;
            o.getOnMotion().dispatch(event);
            o.motion(event);
        }
    }

    private DisplayObject findTarget(DisplayObject o, float x, float y) {
        if (!o.isVisible()) return null;
        if (o instanceof Container) {
            List<DisplayObject> children = ((Container) o).getChildren();
            // Children are searched last first, so the last one added wins. A container is the
            // target only if none of its children is hit.
            for (int i = children.size() - 1; i >= 0; i--) {
                DisplayObject target = findTarget(children.get(i), x, y);
                if (target != null) return target;
            }
        }
        if (!o.isInteractive()) return null;
        Point p = o.globalToLocal(new Point(x, y));
        return o.hitTest(p.x, p.y) ? o : null;
    }
}
