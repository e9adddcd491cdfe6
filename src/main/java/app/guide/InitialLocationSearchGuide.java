/*
 * Keeps a location button on the HUD location panel while the user has no home location (a null
 * home id), and ends the guide once a home is chosen. onStart stops at once if a home already
 * exists. Otherwise it listens for home changes, posts creation of the button to the main handler,
 * and starts a one-shot watchdog timer unless the guide is paused. Clicking the button only drops
 * the controller reference. onCleanup unsubscribes, stops the timer and posts the button's
 * release. buttonController is read and written by posted main-handler tasks, the click listener
 * and cleanup.
 */
package app.guide;

import hud.ButtonController;

import geo.UserStore;

import timer.WatchdogTimer;

import engine.Engine;

import app.logging.AppLog;

import kotlin.Unit;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

public class InitialLocationSearchGuide extends Guide {
    /**
     * The work is posted to the main handler and skipped when the guide is disposed or a button
     * already exists, so a tick never builds a second button.
     */
    private EventListener searchTickListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            InitialLocationSearchGuide.this.getLandscapeApp().getMainHandler().post(() -> {
                if (disposed) return null;
                if (buttonController != null) return null;
                buttonController = getLandscapeApp().getStage().hud.getLocationPanel().createButton();
                buttonController.init();
                buttonController.clickEvent.add(locationButtonListener);
                return null;
            });
        }
    };
    private WatchdogTimer searchTimer;
    private ButtonController buttonController;
    private EventListener homeChangedListener = (EventListener<Event>) e -> onHomeChange(e);
    /**
     * Unsubscribes itself and clears buttonController, which is what lets a later tick create a
     * fresh button.
     */
    private EventListener locationButtonListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event eventArg) {
            AppLog.info("onLocationButtonAction()");
            buttonController.clickEvent.remove(locationButtonListener);
            buttonController = null;
        }
    };

    public InitialLocationSearchGuide(GuideController guideHost) {
        super(guideHost);
        // Ticks once, 5000 ms after each start or resume; the tick re-creates the location button
        // if it was dropped by a click.
        searchTimer = new WatchdogTimer(5000, 1);
        searchTimer.tickEvent.add(searchTickListener);
    }

    /**
     * Returns Unit so it can be posted as a function; when no controller is held, a call does
     * nothing.
     */
    private Unit releaseButtonController() {
        if (buttonController != null ) {
            buttonController.clickEvent.remove(locationButtonListener);
            buttonController.dispose();
            buttonController = null;
        }
        return null;
    }

    /**
     * Throws if a button already exists. The disposed check matters because this runs later from a
     * posted task, possibly after cleanup.
     */
    private Unit createButtonController() {
        if (disposed) return null;
        if (buttonController != null) {
            throw new RuntimeException("unexpected state, myButtonController != null");
        }
        buttonController = getLandscapeApp().getStage().hud.getLocationPanel().createButton();
        buttonController.init();
        buttonController.clickEvent.add(locationButtonListener);

        return null;
    }

    private void onHomeSelected() {
        AppLog.info("InitialLocaitonSearchGuide.onHomeSelected()");
        stop();
    }

    /**
     * Fires on every home change; while the home id is still null the guide keeps running,
     * otherwise it stops.
     */
    private void onHomeChange(Event e) {
        UserStore userStore = Engine.getInstance().getAccount().userStore();
        boolean isNewbie = userStore.getHomeId() == null;
        if (isNewbie) {
            return;
        }
         onHomeSelected();
    }


    @Override
    protected void onCleanup() {
        Engine.getInstance().getAccount().userStore().homeChanged.remove(homeChangedListener);
        // Stops only a running timer; after a suspend or after its single tick there is nothing to
        // stop.
        if (searchTimer.isRunning()) {
            searchTimer.stop();
        }
        // Release is posted so it runs on the main thread after any create or tick work already
        // queued there; it runs although the guide is disposed by then.
        getLandscapeApp().getMainHandler().post(() -> releaseButtonController());
    }

    @Override
    protected void onSuspend() {
        searchTimer.stop();
    }

    @Override
    protected void onResume() {
        // Restarts the timer only for users without a home. Reset before start makes the 5000 ms
        // delay count from the resume, not from where it was suspended.
        UserStore userStore = Engine.getInstance().getAccount().userStore();
        boolean isNewbie = userStore.getHomeId() == null;
        if (isNewbie) {
            searchTimer.reset();
            searchTimer.start();
        }
    }

    @Override
    protected void onStart() {
        UserStore userStore = Engine.getInstance().getAccount().userStore();
        boolean isNewbie = userStore.getHomeId() == null;
        if (!isNewbie) {
            AppLog.trace("InitialLocationSearchGuide.doStart(), homeId is already selected");
            stop();
            return;
        }

        userStore.homeChanged.add(homeChangedListener);
        getLandscapeApp().getMainHandler().post(() -> createButtonController());
        // While paused the timer stays off; onResume starts it later.
        if (!paused) {
            searchTimer.start();
        }
    }

    @Override
    protected void onFinish() {
    }
}
