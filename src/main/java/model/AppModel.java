/*
 * Tracks whether a landscape has been loaded, signalling onChange on every call to
 * setLandscapeLoaded, even when the value is unchanged. It also creates the time-swipe tutorial
 * controller lazily, for the app it was built with.
 */
package model;

import app.LandscapeApp;
import app.guide.TutorialTimeSwipeController;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/**
 * The landscape app's state: busy until a landscape is shown; it holds the time-swipe tutorial.
 */
public class AppModel {
    public final Signal<Event> onChange = new Signal<>();
    private final LandscapeApp app;
    private TutorialTimeSwipeController timeSwipeController;
    private boolean landscapeLoaded;

    public AppModel(LandscapeApp app) {
        this.app = app;
    }

    public boolean isBusy() {
        // A new model starts busy, because no landscape is loaded yet.
        return !landscapeLoaded;
    }

    public void setLandscapeLoaded(boolean landscapeLoaded) {
        this.landscapeLoaded = landscapeLoaded;
        onChange.dispatch(new Event());
    }

    public TutorialTimeSwipeController getTimeSwipeController() {
        // Created on first request, then the same instance is returned.
        if (timeSwipeController == null) timeSwipeController = new TutorialTimeSwipeController(app);
        return timeSwipeController;
    }
}
