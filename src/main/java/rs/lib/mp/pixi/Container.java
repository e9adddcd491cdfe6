/*
 * Maintains the child list and parent links: adding detaches a child from any old parent, inserts
 * it and gives it this container's stage; removing clears both. Stage changes pass down the whole
 * tree, hit tests fall back to the visible children, and dispose reaches the children before the
 * container.
 */
package rs.lib.mp.pixi;

import java.util.ArrayList;
import java.util.List;

/**
 * A display object with children, drawn in their order: the last one is on top.
 */
public class Container extends DisplayObject {
    private final List<DisplayObject> children = new ArrayList<>();

    public List<DisplayObject> getChildren() {
        return children;
    }

    public DisplayObject getChildByNameOrNull(String name) {
        for (DisplayObject child : children) {
            if (name.equals(child.name)) return child;
        }
        return null;
    }

    public void addChild(DisplayObject child) {
        addChildAt(child, children.size());
    }

    public void addChildAt(DisplayObject child, int index) {
        // Detaching first keeps a child in one parent's list only.
        if (child.parent != null) child.parent.removeChild(child);
        children.add(index, child);
        child.parent = this;
        child.setStage(getStage());
    }

    public void removeChild(DisplayObject child) {
        // A child of another container is ignored, so its links stay intact.
        if (!children.remove(child)) return;
        child.setStage(null);
        child.parent = null;
    }

    public void removeChildren() {
        // Iterates a copy, since each removeChild shrinks the list being walked.
        for (DisplayObject child : new ArrayList<>(children)) removeChild(child);
    }

    @Override
    void setStage(Stage stage) {
        // Leaving: children go off stage before the container; joining: the container first, then
        // its children.
        if (stage == null) {
            for (DisplayObject child : new ArrayList<>(children)) child.setStage(null);
            super.setStage(null);
            return;
        }
        super.setStage(stage);
        for (DisplayObject child : new ArrayList<>(children)) child.setStage(stage);
    }

    @Override
    public boolean hitTest(float localX, float localY) {
        if (getHitRect() != null) return super.hitTest(localX, localY);
        Point p = new Point();
        for (DisplayObject child : children) {
            if (!child.isVisible()) continue;
            child.globalToLocal(localToGlobal(new Point(localX, localY), p), p);
            if (child.hitTest(p.x, p.y)) return true;
        }
        return false;
    }

    @Override
    public void dispose() {
        for (DisplayObject child : new ArrayList<>(children)) child.dispose();
        super.dispose();
    }
}
