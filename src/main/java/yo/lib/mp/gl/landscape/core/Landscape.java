package yo.lib.mp.gl.landscape.core;

import app.landscape.LandscapeViewModel;
import render.GlRenderer;
import render.RenderStage;
import projection.PerspectiveProjector;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.Task;
import rs.lib.mp.thread.ThreadController;
import sky.SkyModel;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeInfoDelta;

/**
 * A landscape: a scene made of its main view and the parts under its land part, drawn in a
 * container that its host places on the stage. The host initialises it with a view model and its
 * info, runs its preload task, attaches it and sets it playing; it then follows the view model's
 * changes and its info's.
 */
public class Landscape {
    private final Container container = new Container();
    public final LandscapePart landPart = new LandscapePart("land", null);
    public final SkyPart skyPart = new SkyPart();
    public final Signal<Event> onPlayChange = new Signal<>();
    public final Signal<Event> onHostEvent = new Signal<>();
    public LandscapeInfo info;
    public PerspectiveProjector projector;
    private LandscapeView view;
    private LandscapeViewModel context;
    private boolean play;
    private boolean attached;
    /**
     * Kept in fields so that detach removes the same listeners that attach added.
     */
    private final EventListener<DeltaEvent> contextListener = e -> doLandscapeContextChange();
    private final EventListener<LandscapeInfoDelta> infoListener = this::doInfoChange;

    /**
     * The sky's part: its model is what the sky looks like now.
     */
    public static class SkyPart extends LandscapePart {
        public SkyModel model;

        SkyPart() {
            super("sky", null);
        }
    }

    public LandscapeViewModel getContext() {
        return context;
    }

    public GlRenderer getRenderer() {
        return context.renderer;
    }

    public LandscapeView getView() {
        return view;
    }

    public void setView(LandscapeView view) {
        this.view = view;
        view.setLandscape(this);
        view.add(landPart);
    }

    public LandscapeInfo requestInfo() {
        // Throws instead of giving null, for callers that need the info.
        if (info == null) throw new IllegalStateException("The landscape has no info");
        return info;
    }

    public int getWidth() {
        return view.getWidth();
    }

    public int getHeight() {
        return view.getHeight();
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean play) {
        // Setting the same value again neither reaches the view nor dispatches.
        if (this.play == play) return;
        this.play = play;
        // The view follows play only while attached; attach hands it the current value.
        if (attached) view.play(play);
        doPlayChange(play);
        onPlayChange.dispatch(new Event());
    }

    public ThreadController getThreadController() {
        return context.renderer.getThreadController();
    }

    /**
     * Shows a content task (a download, a load) on the host's wait screen.
     */
    public void contentLoadTaskStart(Task task) {
        ((RenderStage) context.renderer.getRoot()).addTask(task);
    }

    /**
     * Takes the view model; the info must be set before.
     */
    public void init(LandscapeViewModel context) {
        this.context = context;
        // The info must already be set, since its id is read here.
        container.name = "landscape " + info.id;
        skyPart.model = new SkyModel(context);
        doInit();
    }

    /**
     * What must be loaded before the landscape shows: the views' tasks and the landscape's own.
     */
    public Task createPreloadTask() {
        CompositeTask task = new CompositeTask();
        task.setName("Landscape.preload, " + info.id);
        // The views' tasks go into the composite before the landscape's own.
        view.collectPreloadTasks(task);
        doContributePreloadTask(task);
        return task;
    }

    public void attach() {
        attached = true;
        doAttach();
        // The view attaches after doAttach. The change listeners are on before doAfterAttach runs.
        view.attach();
        context.onChange.add(contextListener);
        info.onChange.add(infoListener);
        doAfterAttach();
        view.play(play);
    }

    public void detach() {
        // A second detach does nothing, so dispose can call it after an earlier detach.
        if (!attached) return;
        attached = false;
        context.onChange.remove(contextListener);
        info.onChange.remove(infoListener);
        view.detach();
    }

    /**
     * Hands a special event ("titanic") to the views; true when one took it.
     */
    public boolean specialEvent(String name) {
        return view.specialEvent(name);
    }

    public void dispose() {
        // First, while still on the stage: the parts release their GL objects through its renderer.
        doDispose();
        // Detached after doDispose, and before the view and the container are disposed of.
        detach();
        view.dispose();
        container.dispose();
    }

    /**
     * The landscape's display root, which its host places on the stage.
     */
    public Container getContainer() {
        return container;
    }

    public void addChildAt(DisplayObject child, int index) {
        container.addChildAt(child, index);
    }

    public void setupScreenshot(String shotId, Runnable callback) {
        callback.run();
    }

    public void setupVideoCapture(String trackId) {
    }

    protected void doInit() {
    }

    protected void doContributePreloadTask(CompositeTask parent) {
    }

    protected void doAttach() {
    }

    protected void doAfterAttach() {
    }

    protected void doPlayChange(boolean play) {
    }

    protected void doLandscapeContextChange() {
    }

    protected void doInfoChange(LandscapeInfoDelta delta) {
    }

    protected void doDispose() {
    }
}
