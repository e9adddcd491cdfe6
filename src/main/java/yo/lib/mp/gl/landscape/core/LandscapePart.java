/*
 * Keeps a tree of scene parts in step with the display list and with the landscape's lifecycle.
 * add() moves a part from any former parent, hands it the landscape and attaches it at once if
 * this part is already attached. attach() mounts the container, runs doAttach, attaches the
 * children, subscribes to the view model and ends with doAfterAttach and a full-change delta.
 * detach() undoes these steps in reverse order. Play state, preload tasks, special events and
 * disposal are passed down the tree.
 */
package yo.lib.mp.gl.landscape.core;

import java.util.ArrayList;
import java.util.List;

import app.landscape.ContextDelta;
import app.landscape.LandscapeViewModel;
import render.GlRenderer;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.task.CompositeTask;

/**
 * A part of a landscape's scene with its own container, placed in its parent part's container
 * while attached. Parts form a tree under the landscape's land part; each hears the view model's
 * changes and the landscape's play state while attached.
 */
public class LandscapePart {
    public final String name;
    public final String path;
    protected Landscape landscape;
    private LandscapePart parent;
    private final List<LandscapePart> children = new ArrayList<>();
    private final Container container = new Container();
    private float parallaxDistance;
    private float vectorScale = 1;
    private boolean attached;
    /**
     * Kept in a field so that detach() can remove the same listener instance that attach() added.
     */
    private final EventListener<DeltaEvent> contextListener = e -> doLandscapeContextChange((ContextDelta) e.delta);

    public LandscapePart(String name, String path) {
        this.name = name;
        this.path = path;
        container.name = name;
    }

    public void setParallaxDistance(float distance) {
        parallaxDistance = distance;
    }

    public float getParallaxDistance() {
        return parallaxDistance;
    }

    public float getVectorScale() {
        return vectorScale;
    }

    public void setVectorScale(float scale) {
        vectorScale = scale;
    }

    public Container getContainer() {
        return container;
    }

    public LandscapePart getParent() {
        return parent;
    }

    public Landscape getLandscape() {
        return landscape;
    }

    public LandscapeView getView() {
        return landscape.getView();
    }

    public LandscapeViewModel getContext() {
        return landscape.getContext();
    }

    public GlRenderer getRenderer() {
        return landscape.getRenderer();
    }

    public rs.lib.sound.SoundManager getSoundManager() {
        return getContext().soundManager;
    }

    public boolean isPlay() {
        return landscape != null && landscape.isPlay();
    }

    public boolean isAttached() {
        return attached;
    }

    public void add(LandscapePart part) {
        // Re-adding a part to its own parent removes it first, so it ends up last among the
        // children.
        if (part.parent != null) part.parent.remove(part);
        part.parent = this;
        children.add(part);
        if (landscape != null) part.setLandscape(landscape);
        if (attached) part.attach();
    }

    public void remove(LandscapePart part) {
        // A part that is not a child is ignored, so a second remove does nothing.
        if (!children.remove(part)) return;
        if (part.attached) part.detach();
        part.parent = null;
    }

    void setLandscape(Landscape landscape) {
        this.landscape = landscape;
        for (LandscapePart child : children) child.setLandscape(landscape);
    }

    void attach() {
        attached = true;
        // A root part goes straight into the landscape's container, so its landscape must be set
        // before it is attached.
        Container parentContainer = parent != null ? parent.getContainer() : landscape.getContainer();
        parentContainer.addChild(container);
        doAttach();
        // Iterates over a copy so that a hook which adds or removes children does not break the
        // loop with a ConcurrentModificationException.
        for (LandscapePart child : new ArrayList<>(children)) child.attach();
        getContext().onChange.add(contextListener);
        doAfterAttach();
        // A part starts in step with the whole of the view model.
        ContextDelta all = new ContextDelta();
        all.all = true;
        doLandscapeContextChange(all);
    }

    void detach() {
        getContext().onChange.remove(contextListener);
        // Children are detached before this part's own doDetach, the reverse of the order in
        // attach().
        for (LandscapePart child : new ArrayList<>(children)) child.detach();
        doDetach();
        if (container.parent != null) container.parent.removeChild(container);
        attached = false;
    }

    void play(boolean play) {
        doPlay(play);
        // This part's doPlay runs before its children's.
        for (LandscapePart child : new ArrayList<>(children)) child.play(play);
    }

    void collectPreloadTasks(CompositeTask parent) {
        for (LandscapePart child : children) child.collectPreloadTasks(parent);
    }

    boolean specialEvent(String name) {
        for (LandscapePart child : children) {
            // The search goes depth first, and the first child that handles the event ends it.
            if (child.specialEvent(name)) return true;
        }
        return false;
    }

    void dispose() {
        // The base part only passes disposal on to its children; subclasses such as LandscapeView
        // add their own steps.
        for (LandscapePart child : new ArrayList<>(children)) child.dispose();
    }

    protected void doAttach() {
    }

    protected void doAfterAttach() {
    }

    protected void doDetach() {
    }

    protected void doPlay(boolean play) {
    }

    protected void doLandscapeContextChange(ContextDelta delta) {
    }
}
