package yo.lib.gl.stage.landscape;

import java.util.List;

import app.landscape.LandscapeViewModel;
import rs.lib.gl.actor.ActorScript;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayUtil;
import rs.lib.mp.pixi.InteractionEvent;
import rs.lib.mp.pixi.Point;
import rs.lib.mp.pixi.PointerEvent;
import rs.lib.mp.pixi.Rectangle;
import yo.lib.mp.gl.landscape.core.LandscapeView;

/**
 * A thing in a landscape's world: it stands at worldX (to the right), worldY (up from the sea)
 * and worldZ (away from the camera), and at each tick the landscape's projector places it on its
 * view, zScale being the view's pixels per world unit at its depth. Its size is its content's,
 * times its scale, in world units. Direction 2 faces and moves right, 1 left.
 */
public class LandscapeActor extends Container {
    /**
     * How high the camera stands over the sea, in world units.
     */
    private static final float CAMERA_HEIGHT = 20;
    public final DisplayObject content;
    private final LandscapeView landscapeView;
    private float worldX;
    private float worldY;
    private float worldZ;
    public float vx;
    public float zScale = 1;
    private int direction = 1;
    private float scale = 1;
    private float width;
    private float height;
    private boolean zOrderUpdateEnabled;
    private Rectangle clipRect;
    private ActorScript script;
    /**
     * Kept in a field so that doStageRemoved takes off the same listener that doStageAdded put on.
     */
    private final EventListener<Event> tickListener = e -> update();

    public LandscapeActor(LandscapeView landscapeView, DisplayObject symbol) {
        this.landscapeView = landscapeView;
        content = symbol;
        addChild(symbol);
        autoSizeAndHitArea();
    }

    public LandscapeView getLandscapeView() {
        return landscapeView;
    }

    public LandscapeViewModel getContext() {
        return landscapeView.getContext();
    }

    public DisplayObject getContent() {
        return content;
    }

    public Container getContainer() {
        return this;
    }

    public float getWorldX() {
        return worldX;
    }

    public void setWorldX(float value) {
        worldX = value;
        update();
    }

    public float getWorldY() {
        return worldY;
    }

    public void setWorldY(float value) {
        worldY = value;
        update();
    }

    public float getWorldZ() {
        return worldZ;
    }

    public void setWorldZ(float value) {
        worldZ = value;
        update();
    }

    public float getScreenX() {
        return getX();
    }

    public void setScreenX(float value) {
        // Converted at the current worldZ, so when both change, set worldZ first.
        setWorldX(landscapeView.getProjector().screenToWorldX(value, worldZ));
    }

    public float getScreenY() {
        return getY();
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
        // Only the sign of the content's scaleX changes, never its size: direction 2 gives plus,
        // any other value minus.
        content.setScaleX(Math.abs(content.getScaleX()) * (direction == 2 ? 1 : -1));
    }

    public float getDirectionSign() {
        return direction == 2 ? 1 : -1;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
        update();
    }

    public float getWidth() {
        return width * scale;
    }

    public void setWidth(float width) {
        // The width is kept unscaled, so getWidth gives back what was set, whatever the scale is
        // now.
        this.width = width / scale;
    }

    public float getHeight() {
        return height * scale;
    }

    public void setClipRect(Rectangle rect) {
        clipRect = rect;
    }

    public Rectangle getClipRect() {
        return clipRect;
    }

    /**
     * Measures the content and makes its bounds the area where touches find it.
     */
    public void autoSizeAndHitArea() {
        Point size = new Point();
        DisplayUtil.measureSize(content, size);
        width = size.x;
        height = size.y;
        // The hit area is anchored at the content's bottom centre: a 40 by 20 content gives (-20,
        // -20, 40, 20).
        setHitRect(new Rectangle(-width / 2, -height, width, height));
    }

    public boolean isZOrderUpdateEnabled() {
        return zOrderUpdateEnabled;
    }

    public void setZOrderUpdateEnabled(boolean value) {
        zOrderUpdateEnabled = value;
    }

    /**
     * Runs the script at each tick until it finishes.
     */
    public void runScript(ActorScript script) {
        this.script = script;
        script.start();
    }

    /**
     * The actor has left the scene: it is taken off and disposed of.
     */
    public void exited() {
        // Taken off its parent, if it has one, before it is disposed of.
        if (parent != null) parent.removeChild(this);
        dispose();
    }

    /**
     * Projects the world place onto the view; the farther actors are put behind the nearer.
     */
    protected void update() {
        // Until the view has a landscape and a projector nothing is placed; doStageAdded and each
        // tick try again.
        if (landscapeView.getLandscape() == null || landscapeView.getProjector() == null) return;
        zScale = landscapeView.getProjector().scaleAt(worldZ);
        setX(worldX * zScale);
        // With the horizon at 300, worldY 0 and zScale 2, y is 300 + 20 * 2 = 340; an actor at
        // worldY 20 sits on the horizon.
        setY(landscapeView.getSkyHorizonLevel() + (CAMERA_HEIGHT - worldY) * zScale);
        setScaleX(scale * zScale);
        setScaleY(scale * zScale);
        // Drawing order is only kept when it is asked for and the actor has a parent.
        if (!zOrderUpdateEnabled || parent == null) return;
        List<DisplayObject> siblings = parent.getChildren();
        int index = siblings.indexOf(this);
        // Moves the actor towards the back past nearer actors next to it, then towards the front
        // past farther ones. Actors with equal worldZ keep their order, and a sibling that is not
        // an actor stops the walk.
        while (index > 0 && siblings.get(index - 1) instanceof LandscapeActor && ((LandscapeActor) siblings.get(index - 1)).worldZ < worldZ) {
            siblings.set(index, siblings.get(index - 1));
            siblings.set(--index, this);
        }
        while (index < siblings.size() - 1 && siblings.get(index + 1) instanceof LandscapeActor && ((LandscapeActor) siblings.get(index + 1)).worldZ > worldZ) {
            siblings.set(index, siblings.get(index + 1));
            siblings.set(++index, this);
        }
    }

    @Override
    protected void doStageAdded() {
        getContext().ticker.onTick.add(tickListener);
        update();
    }

    @Override
    protected void doStageRemoved() {
        getContext().ticker.onTick.remove(tickListener);
    }

    @Override
    protected void doMotion(PointerEvent e) {
        InteractionEvent event = new InteractionEvent(e.isDown() ? 0 : 1, e.x, e.y);
        // Drags reach neither doMotion nor doTap.
        if (e.isDragging()) return;
        doMotion(event);
        // A tap is any pointer event that is neither down nor a drag, and it comes after doMotion.
        if (event.action == 1) doTap(event);
        // The pointer event counts as handled only when a subclass consumed the interaction event.
        e.isHandled = event.consumed;
    }

    protected void doMotion(InteractionEvent e) {
    }

    protected void doTap(InteractionEvent e) {
    }
}
