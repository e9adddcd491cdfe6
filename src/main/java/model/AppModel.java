package model;

import app.LandscapeApp;
import app.guide.TutorialTimeSwipeController;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/**
 * The landscape app's state: busy until a landscape is open; it holds the time-swipe tutorial.
 */
public class AppModel {
    public final Signal<Event> onChange = new Signal<>();
    private final LandscapeApp app;
    private TutorialTimeSwipeController timeSwipeController;

    public AppModel(LandscapeApp app) {
        this.app = app;
    }

    public boolean isBusy() {
        return !app.isLandscapeOpen();
    }

    public TutorialTimeSwipeController getTimeSwipeController() {
        if (timeSwipeController == null) timeSwipeController = new TutorialTimeSwipeController(app);
        return timeSwipeController;
    }
}
