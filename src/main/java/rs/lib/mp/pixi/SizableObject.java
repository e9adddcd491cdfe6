/*
 * Keeps a width and height; setWidth and setHeight go through setSize, so a subclass that
 * overrides setSize, as Sprite does, sees every change.
 */
package rs.lib.mp.pixi;

/**
 * A display object with a width and a height.
 */
public class SizableObject extends Container {
    private float width;
    private float height;

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public void setWidth(float width) {
        setSize(width, getHeight());
    }

    public void setHeight(float height) {
        setSize(getWidth(), height);
    }

    @Override
    public boolean hitTest(float localX, float localY) {
        if (getHitRect() != null) return super.hitTest(localX, localY);
        // Without a hit rectangle, the test is the half-open local box from the origin to width by
        // height.
        return localX >= 0 && localY >= 0 && localX < getWidth() && localY < getHeight();
    }
}
