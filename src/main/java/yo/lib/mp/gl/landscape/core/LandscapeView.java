package yo.lib.mp.gl.landscape.core;

import projection.PerspectiveProjector;
import rs.lib.mp.pixi.Point;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TimeoutTask;
import sky.SkyModel;
import yo.lib.gl.stage.LandscapeHost;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;

/**
 * A part of the landscape that draws in the landscape's coordinates (its manifest's size, the
 * horizon at its horizon level); the landscape's main view is scaled to cover the stage. A view
 * may bring a task that the landscape runs before it is shown.
 */
public class LandscapeView extends LandscapePart {
    protected final Point tempPoint = new Point();
    public int preloadTaskTimeoutMs;
    private float parallaxRadiusX;
    private float parallaxRadiusY;
    private boolean disposed;

    public LandscapeView(Landscape landscape) {
        // The main view has its landscape from the start. A named view gets it only once added
        // under a part.
        super("view", null);
        this.landscape = landscape;
    }

    public LandscapeView(String name) {
        super(name, null);
    }

    public int getWidth() {
        // 0 while the landscape has no info.
        return landscape.info == null ? 0 : landscape.info.manifest.width;
    }

    public int getHeight() {
        return landscape.info == null ? 0 : landscape.info.manifest.height;
    }

    /**
     * Fits the landscape to its host again, after the view's manifest changed.
     */
    public void layout() {
        // This relays out only when the landscape's container sits directly in a LandscapeHost;
        // otherwise it does nothing.
        if (landscape.getContainer().parent instanceof LandscapeHost) {
            ((LandscapeHost) landscape.getContainer().parent).layoutLandscape();
        }
    }

    public LandscapeInfo getInfo() {
        return landscape.info;
    }

    public PerspectiveProjector getProjector() {
        return landscape.projector;
    }

    public SkyModel getSkyModel() {
        return landscape.skyPart.model;
    }

    /**
     * The horizon's y in this view.
     */
    public float getSkyHorizonLevel() {
        return landscape.info.manifest.horizonLevel;
    }

    /**
     * The horizon's y on the stage.
     */
    public float getGlobalHorizonLevel() {
        // This goes through the landscape's main view container, not this view's, and maps the
        // horizon through its transform to the stage.
        return getView().getContainer().localToGlobal(new Point(0, getSkyHorizonLevel()), new Point()).y;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void setLandParallaxRadiusVector(float x, float y) {
        parallaxRadiusX = x;
        parallaxRadiusY = y;
    }

    public boolean isOwnParallaxAnimation() {
        return false;
    }

    /**
     * Shifts the view by its parallax radius times the rotation.
     */
    public void setParallaxRotation(float x, float y) {
        // The pivot moves opposite to the rotation. With a radius of 40 and a rotation of 0.5, the
        // pivot is -20.
        getContainer().setPivotX(-parallaxRadiusX * x);
        getContainer().setPivotY(-parallaxRadiusY * y);
    }

    /**
     * How much of a circle on the stage (a sun or moon) shows: 1 when nothing hides it.
     */
    public float findShinerOcclusion(float x, float y, float r) {
        return doFindShinerOcclusion(x, y, r);
    }

    protected float doFindShinerOcclusion(float x, float y, float r) {
        return 1;
    }

    @Override
    void collectPreloadTasks(CompositeTask parent) {
        Task task = doCreatePreloadTask();
        // With a positive timeout, the task is bounded by a TimeoutTask; at 0 or less it runs
        // unbounded. The view's own task is added before its children's.
        if (task != null) parent.add(preloadTaskTimeoutMs > 0 ? new TimeoutTask(preloadTaskTimeoutMs, task) : task);
        super.collectPreloadTasks(parent);
    }

    @Override
    boolean specialEvent(String name) {
        // The view's own handler goes first; children are asked only when it declines.
        return doSpecialEvent(name) || super.specialEvent(name);
    }

    @Override
    void dispose() {
        // Children are disposed before this view is marked disposed and its own doDispose runs.
        super.dispose();
        disposed = true;
        doDispose();
    }

    protected Task doCreatePreloadTask() {
        return null;
    }

    protected boolean doSpecialEvent(String name) {
        return false;
    }

    protected void doDispose() {
    }
}
