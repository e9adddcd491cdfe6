/*
 * Builds one stage from the landscape's GL view and HUD, and holds the app model, the tutorial
 * atlas, the time controller around the given moment and the GL thread taken from the view's
 * renderer. Others read the lock flag through isLocked, and each setLocked call is announced on
 * onStateChange. The nested Assets, TimeController and TimeState classes only hold the value they
 * are given.
 */
package app;

import android.content.Context;

import glview.LandscapeGlView;
import hud.LandscapeHud;
import model.AppModel;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.pixi.SpriteAtlas;
import rs.lib.mp.thread.ThreadController;
import rs.lib.mp.time.Moment;
import stage.LandscapeStage;

/**
 * The landscape app on the GL view: its stage with the HUD, its model, the moment it shows and the
 * threads it runs on. It is locked while a dialog is up.
 */
public class LandscapeApp {
    public final Signal<Event> onHudModeChange = new Signal<>();
    public final Signal<Event> onStateChange = new Signal<>();
    public final Assets assets;
    /**
     * The atlas of the tutorials' art.
     */
    public final Assets tutorialAtlasTask;
    private final Context context;
    private final LandscapeStage stage;
    /**
     * This is built in the field initializer, so AppModel gets this before the constructor body
     * has set context, stage and the other final fields.
     */
    private final AppModel model = new AppModel(this);
    private final TimeController timeController;
    private final ThreadController glThread;
    private boolean locked;
    private boolean landscapeOpen;

    public LandscapeApp(Context context, LandscapeGlView view, LandscapeHud hud, Moment moment) {
        this.context = context;
        stage = new LandscapeStage(view, hud);
        // The GL thread belongs to the view's renderer, so work posted through getGlThread runs
        // where that renderer draws.
        glThread = view.getRenderer().getThreadController();
        assets = new Assets(new SpriteAtlas(context.getAssets(), "tutorial"));
        // Both fields point to the same Assets, whose atlas is read from the app's assets under
        // the name "tutorial".
        tutorialAtlasTask = assets;
        // The moment is held by reference, so changes the caller makes to it show through
        // getTimeController().getTimeState().moment.
        timeController = new TimeController(new TimeState(moment));
    }

    public AppModel getModel() {
        return model;
    }

    public LandscapeStage getStage() {
        return stage;
    }

    /**
     * This returns the same stage as getStage.
     */
    public LandscapeStage getLandscapeView() {
        return stage;
    }

    public Context getContext() {
        return context;
    }

    /**
     * This is the shared main ThreadController, not one held by this app.
     */
    public ThreadController getMainHandler() {
        return ThreadController.getMain();
    }

    public ThreadController getGlThread() {
        return glThread;
    }

    public TimeController getTimeController() {
        return timeController;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        // The event goes out after the flag is set, so listeners see the new value; it goes out
        // even when the value is unchanged.
        onStateChange.dispatch(new Event());
    }

    /**
     * Whether the landscape screen (the landscape list) is open.
     */
    public boolean isLandscapeOpen() {
        return landscapeOpen;
    }

    public void setLandscapeOpen(boolean landscapeOpen) {
        // Unlike setLocked, this tells no listener.
        this.landscapeOpen = landscapeOpen;
    }

    public static class Assets {
        private final SpriteAtlas atlas;

        Assets(SpriteAtlas atlas) {
            this.atlas = atlas;
        }

        public SpriteAtlas getAtlas() {
            return atlas;
        }
    }

    public static class TimeController {
        private final TimeState timeState;

        TimeController(TimeState timeState) {
            this.timeState = timeState;
        }

        public TimeState getTimeState() {
            return timeState;
        }
    }

    public static class TimeState {
        public final Moment moment;

        TimeState(Moment moment) {
            this.moment = moment;
        }
    }
}
