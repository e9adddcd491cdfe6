/*
 * Base for a tutorial guide whose life runs from start, through optional pause and resume, to stop
 * and a single final disposal. start() attaches listeners to the activity's pause and resume
 * events, GL surface touches, model changes, HUD mode changes and app state changes; stop()
 * detaches the same set, then calls onCleanup, notifies the host, publishes finishSignal and
 * disposes. Subclasses react through the empty onStart, onTouch, onSuspend, onResume, onCleanup
 * and onFinish hooks. The paused flag tracks whether the app is in the background, busy or locked.
 */
package app.guide;

import app.LandscapeApp;

import diagnostics.ErrorReporter;

import app.landscape.ui.MainFragment;

import model.AppModel;

import rs.lib.mp.event.ObservableValue;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import app.landscape.ui.LandscapeActivity;

/**
 * Base class for a tutorial guide. Disposes on stop.
 * Listens to state and input events and pauses through onSuspend and onResume callbacks.
 */
public class Guide {
    /**
     * Listeners are kept as fields so stop() can remove the same instances that start() added.
     */
    private EventListener<Event> suspendListener = (Event event) -> onSuspendEvent(event);
    private EventListener<Event> resumeListener = (Event event) -> onResumeEvent(event);
    private EventListener<Event> modelChangeListener = (Event event) -> onModelChange(event);
    private EventListener<Event> hudListener = (Event event) -> onModeEvent(event);
    private EventListener<Event> stateListener = (Event e) -> onStateEvent(e);
    private EventListener<Event> touchListener = (Event e) -> onTouchEvent(e);
    protected final GuideController host;
    /**
     * Set to this guide once stop() has detached everything, so observers learn which guide ended.
     */
    public ObservableValue<Guide> finishSignal = new ObservableValue<>();
    protected boolean started;
    /**
     * Only start() and updateState() write this; the activity pause and resume hooks call
     * onSuspend and onResume without changing it.
     */
    protected boolean paused = false;
    protected boolean finished;
    protected boolean disposed;

    public Guide(GuideController host) {
        this.host = host;
    }

    public final void start() {
        AppModel model = getLandscapeApp().getModel();
        started = true;
        getMainActivity().onPauseEvent.add(suspendListener);
        getMainActivity().onResumeEvent.add(resumeListener);
        getMainFragment().getLandscapeApp().getLandscapeView().surface.onGlTouch.add(touchListener);
        model.onChange.add(modelChangeListener);
        getLandscapeApp().onHudModeChange.add(hudListener);
        getLandscapeApp().onStateChange.add(stateListener);

        // Computed after the listeners are attached and before onStart, so a subclass can read
        // paused in onStart to decide whether to begin work.
        paused = shouldPause();

        onStart();
    }

    protected void onStart() {
    }

    private void onStateEvent(Event event) {
        updateState();
    }

    private void onTouchEvent(Event event) {
        onTouch();
    }

    protected void onTouch() {
    }

    /**
     * Fires a hook only on a change. Example: with paused false, the model turning busy sets
     * paused true and calls onSuspend once; a second busy event with paused already true does
     * nothing.
     */
    private void updateState() {
        boolean shouldPause = shouldPause();
        if (paused == shouldPause) {
            return;
        }

        paused = shouldPause;
        if (shouldPause) {
            onSuspend();
        } else {
            onResume();
        }
    }

    private boolean shouldPause() {
        AppModel model = getLandscapeApp().getModel();
        // True if any of the three conditions holds; the state, model and HUD mode listeners each
        // re-evaluate it.
        return getMainActivity().isInBackground() || model.isBusy() || getLandscapeApp().isLocked();
    }

    private void onSuspendEvent(Event event) {
        onSuspend();
    }

    protected void onSuspend() {

    }

    private void onResumeEvent(Event e) {
        onResume();
    }

    protected void onResume() {

    }

    private void onModelChange(Event e) {
        updateState();
    }

    private void onModeEvent(Event e) {
        updateState();
    }

    /**
     * Marks as finished and stops.
     */
    public void markFinished() {
        // finished is set before stop(), so isFinished() already reads true while stop's hooks
        // run.
        finished = true;
        stop();
    }

    /**
     * Disposes once: finishes if started and releases resources.
     */
    public final void completeOnce() {
        // Guards against reentry, because stop() calls completeOnce() at its end. Trace when
        // started: disposed becomes true, markFinished stops the guide, the nested completeOnce
        // inside stop returns at once, and then onFinish runs here, once.
        if (disposed) return;
        disposed = true;
        if(started) markFinished();
        onFinish();
    }

    protected void onFinish() {

    }

    /**
     * Stops the guide, reports an error if it was not started.
     */
    public void stop() {
        // A guide that was never started, or was already stopped, only reports and returns, so its
        // listeners are not removed a second time.
        if (!started) {
            ErrorReporter.setExtra("this", this.toString());
            ErrorReporter.report(new IllegalStateException("Guide was finished, skipped"));
            return;
        }

        LandscapeApp app = getLandscapeApp();
        // Returns before started is cleared, so a guide whose app is gone keeps its started flag
        // and its listeners.
        if(app == null) {
            ErrorReporter.report(new IllegalStateException("app is null, skipped"));
            return;
        }
        AppModel model = app.getModel();
        started = false;
        getMainActivity().onPauseEvent.remove(suspendListener);
        getMainActivity().onResumeEvent.remove(resumeListener);
        getMainFragment().getLandscapeApp().getLandscapeView().surface.onGlTouch.remove(touchListener);
        model.onChange.remove(modelChangeListener);
        getLandscapeApp().onHudModeChange.remove(hudListener);
        getLandscapeApp().onStateChange.remove(stateListener);

        // Order: subclass cleanup first, then the host, then finishSignal observers, and disposal
        // last; that disposal calls onFinish and skips markFinished because started is now false.
        onCleanup();
        host.onGuideFinished(this);
        finishSignal.setValue(this);
        completeOnce();
    }

    protected void onCleanup() {

    }

    protected LandscapeApp getLandscapeApp() {
        return getMainFragment().getLandscapeApp();
    }

    protected LandscapeActivity getMainActivity() {
        return getMainFragment().getMainActivity();
    }

    protected MainFragment getMainFragment() {
        return host.getMainFragment();
    }

    public boolean isFinished() {
        return this.finished;
    }

    /**
     * Blocked means the main fragment is destroyed; subclasses check this before touching the UI
     * from posted work.
     */
    protected boolean isBlocked() {
        return getMainFragment().isDestroyed();
    }

    public boolean isStarted() {
        return this.started;
    }
}
