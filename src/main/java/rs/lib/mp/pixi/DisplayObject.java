package rs.lib.mp.pixi;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.thread.ThreadController;

/**
 * A node of the display tree. Its place is x, y, scale and rotation around the pivot, relative to
 * its parent. It is initialised (doInit) the first time it reaches a stage.
 */
public class DisplayObject {
    public String name;
    public Container parent;
    /**
     * The world affine matrix, row by row: a, b, tx, c, d, ty.
     */
    protected float[] _worldTransform = new float[]{1, 0, 0, 0, 1, 0};
    /**
     * The own alpha times every ancestor's, brought up to date by updateWorldTransform.
     */
    private float worldAlpha = 1;

    private float x;
    private float y;
    private float scaleX = 1;
    private float scaleY = 1;
    private float rotation;
    private float pivotX;
    private float pivotY;
    private float alpha = 1;
    private int color = 0xffffff;
    public boolean visible = true;
    private boolean interactive;
    private boolean initialized;
    private boolean disposed;
    private Stage stage;
    private Rectangle hitRect;
    private final Signal<Event> onMotion = new Signal<>();

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public float getRotation() {
        return rotation;
    }

    /**
     * @param rotation radians
     */
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getPivotX() {
        return pivotX;
    }

    public void setPivotX(float pivotX) {
        this.pivotX = pivotX;
    }

    public void setPivotY(float pivotY) {
        this.pivotY = pivotY;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public float getWorldAlpha() {
        return worldAlpha;
    }

    public float[] getWorldTransform() {
        return _worldTransform;
    }

    /**
     * The tint, 0xRRGGBB.
     */
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    /**
     * Touches on this object (TouchEvent), when it is interactive.
     */
    public Signal<Event> getOnMotion() {
        return onMotion;
    }

    public Stage getStage() {
        return stage;
    }

    /**
     * The controller of the stage's thread, where this object lives.
     */
    public ThreadController getThreadController() {
        return stage.getThreadController();
    }

    /**
     * Whether doInit has run, so the object's GL resources are made.
     */
    public boolean isGlInitialized() {
        return initialized;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        // Repeated calls do nothing, so doDispose runs at most once.
        if (disposed) return;
        disposed = true;
        doDispose();
    }

    /**
     * Passing null only detaches. doStageRemoved runs while the old stage is still set. doInit
     * runs just once in the object's life, even if it later moves to another stage, but
     * doStageAdded runs on every attach.
     */
    void setStage(Stage stage) {
        if (this.stage == stage) return;
        if (this.stage != null) {
            doStageRemoved();
            this.stage = null;
        }
        if (stage == null) return;
        this.stage = stage;
        if (!initialized) {
            initialized = true;
            doInit();
        }
        doStageAdded();
    }

    protected void doInit() {
    }

    protected void doStageAdded() {
    }

    protected void doStageRemoved() {
    }

    protected void doDispose() {
    }

    /**
     * The renderer of the stage this object is on.
     */
    public render.GlRenderer getRenderer() {
        return stage.getRenderer();
    }

    private final float[] clipTransform = new float[16];

    /**
     * Called by the renderer before it draws this object, with its world transform as a GL matrix
     * (4 x 4, column by column) to clip space.
     */
    public void render() {
        // Maps stage pixels to clip space, with y flipped. On a stage 800 wide, tx 400 gives 400 *
        // 2 / 800 - 1 = 0, the centre. Math.max(1, ...) keeps a zero-sized stage from dividing by
        // zero.
        float sx = 2f / Math.max(1, stage.getWidth());
        float sy = -2f / Math.max(1, stage.getHeight());
        float[] m = _worldTransform;
        float[] c = clipTransform;
        c[0] = m[0] * sx;
        c[1] = m[3] * sy;
        c[4] = m[1] * sx;
        c[5] = m[4] * sy;
        // The entries never written keep the 0 they got when the array was made.
        c[10] = 1;
        c[12] = m[2] * sx - 1;
        c[13] = m[5] * sy + 1;
        c[15] = 1;
        doRender(c);
    }

    protected void doRender(float[] transform) {
    }

    /**
     * Called for each touch that reaches this object while it is interactive.
     */
    public void motion(TouchEvent event) {
        PointerEvent e = new PointerEvent(event);
        doMotion(e);
        // Only a handled pointer event consumes the touch, which stops it bubbling further in
        // Stage.dispatchTouch.
        if (e.isHandled) event.consumed = true;
    }

    protected void doMotion(PointerEvent e) {
    }

    private float[] colorTransform;

    /**
     * The colour transform to fill (a 4 x 5 colour matrix, row by row: r, g, b, a and offset);
     * applyColorTransform() then tints the object with it.
     */
    public float[] requestColorTransform() {
        // Made lazily as the identity. The same array is returned on every call, so a caller's
        // edits persist between calls.
        if (colorTransform == null) colorTransform = new float[]{1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0};
        return colorTransform;
    }

    public void applyColorTransform() {
        float[] ct = requestColorTransform();
        color = 0;
        // Each channel takes its diagonal entry (indices 0, 6, 12) plus its row's offset (4, 9,
        // 14), capped at 1. The identity gives 255 for each channel, so 0xffffff. The other
        // entries and the alpha row are ignored.
        for (int i = 0; i < 3; i++) color |= Math.round(Math.min(1, ct[i * 6] + ct[i * 5 + 4]) * 255) << (16 - 8 * i);
    }

    public Rectangle getHitRect() {
        return hitRect;
    }

    /**
     * The area, in local coordinates, where touches find this object; null for its own bounds.
     */
    public void setHitRect(Rectangle hitRect) {
        this.hitRect = hitRect;
    }

    /**
     * Whether the local point is on this object.
     */
    public boolean hitTest(float localX, float localY) {
        // With no hitRect, nothing is hit here; sizable subclasses fall back on their own bounds.
        return hitRect != null && hitRect.contains(localX, localY);
    }

    protected void updateWorldTransform() {
        // Needs the parent's world transform to be current first, which Stage.updateTransforms
        // ensures by going from the root down. A root uses the identity.
        float[] p = parent != null ? parent._worldTransform : new float[]{1, 0, 0, 0, 1, 0};
        float cos = (float) Math.cos(rotation);
        float sin = (float) Math.sin(rotation);
        float a = cos * scaleX;
        float b = -sin * scaleY;
        float c = sin * scaleX;
        float d = cos * scaleY;
        // The translation puts the pivot at (x, y). With pivot (10, 0), x 50 and scale 2, tx = 50
        // - 20 = 30, and local x 10 lands on 30 + 20 = 50.
        float tx = x - a * pivotX - b * pivotY;
        float ty = y - c * pivotX - d * pivotY;
        // world = parent * local, with the matrices stored as a, b, tx, c, d, ty.
        _worldTransform[0] = p[0] * a + p[1] * c;
        _worldTransform[1] = p[0] * b + p[1] * d;
        _worldTransform[2] = p[0] * tx + p[1] * ty + p[2];
        _worldTransform[3] = p[3] * a + p[4] * c;
        _worldTransform[4] = p[3] * b + p[4] * d;
        _worldTransform[5] = p[3] * tx + p[4] * ty + p[5];
        worldAlpha = (parent != null ? parent.getWorldAlpha() : 1) * alpha;
    }

    private void toParent(Point p) {
        float cos = (float) Math.cos(rotation);
        float sin = (float) Math.sin(rotation);
        float lx = (p.x - pivotX) * scaleX;
        float ly = (p.y - pivotY) * scaleY;
        p.set(x + lx * cos - ly * sin, y + lx * sin + ly * cos);
    }

    /**
     * A scaleX or scaleY of 0 makes these coordinates infinite or NaN.
     */
    private void fromParent(Point p) {
        float cos = (float) Math.cos(rotation);
        float sin = (float) Math.sin(rotation);
        float dx = p.x - x;
        float dy = p.y - y;
        p.set((dx * cos + dy * sin) / scaleX + pivotX, (-dx * sin + dy * cos) / scaleY + pivotY);
    }

    public Point localToGlobal(Point local, Point out) {
        out.set(local.x, local.y);
        // Walks from this object up to the root and applies each level's own x, y, scale and
        // rotation. It doesn't read _worldTransform, so it needs no prior updateTransforms.
        for (DisplayObject o = this; o != null; o = o.parent) o.toParent(out);
        return out;
    }

    public Point globalToLocal(Point global, Point out) {
        out.set(global.x, global.y);
        java.util.ArrayList<DisplayObject> chain = new java.util.ArrayList<>();
        // The root must be undone first, so the chain is built root first.
        for (DisplayObject o = this; o != null; o = o.parent) chain.add(0, o);
        for (DisplayObject o : chain) o.fromParent(out);
        return out;
    }

    /**
     * Allocates a new Point on every call.
     */
    public Point localToGlobal(Point local) {
        return localToGlobal(local, new Point());
    }

    public Point globalToLocal(Point global) {
        return globalToLocal(global, new Point());
    }
}
