/*
 * Runs the time swipe tutorial. A watchdog timer ticks while the guide is not paused, and its tick
 * posts work to the GL thread that starts the app's time swipe controller. When that controller
 * reports itself finished, the completion flag is written to options through the thread
 * controller. A later options change that shows the tutorial complete stops the guide. Only one
 * instance may exist between construction and onFinish.
 */
package app.guide;

import core.AppComponents;
import app.logging.AppLog;

import analytics.Analytics;
import diagnostics.CrashReporter;

import kotlin.Unit;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import settings.FeatureUtils;

import timer.WatchdogTimer;

import yo.lib.model.repository.Options;

/**
 * Starts the time swipe tutorial after a delay.
 */
public class HudTutorialGuide extends Guide {
    private EventListener<Event> onOptionsChanged = (Event event) -> onOptionsChange(event);
    private final EventListener<Event> onTimerListener = (Event event) -> onTimerTick(event);
    private EventListener<Event> onSwipeTutorialFinished = (Event event) -> onTimeSwipeTutorialFinish(event);
    private WatchdogTimer timer;
    private boolean swipeStarted;
    /**
     * Single live instance; set in the constructor and cleared in onFinish.
     */
    private static HudTutorialGuide instance;
    /**
     * Stack trace of the last onFinish, kept so a second disposal can be reported.
     */
    private Exception disposeTrace;
    
    /**
     * When set before start, onStart begins the swipe at once instead of waiting for the timer.
     */
    public boolean tutorialPending = false;

    public HudTutorialGuide(GuideController host) {
        super(host);
        timer = new WatchdogTimer(5000, 1);
        timer.onTick.add(onTimerListener);
        // Constructing a second guide before the first has finished throws, with the app log
        // attached.
        if (instance != null) {
            throw new IllegalStateException("ourInstance is not null, log...\n" + AppLog.logText);
        }
        instance = this;
    }

    private void onTimeSwipeTutorialFinish(Event e) {
        TutorialTimeSwipeController controller = this.getLandscapeApp().getModel().getTimeSwipeController();
        AppLog.info("onTimeSwipeTutorialFinish(), complete=" + controller.isFinished());
        // The finished event can arrive without completion; only a finished controller marks the
        // tutorial complete.
        if (!controller.isFinished()) {
            return;
        }

        AppComponents.get().getThreadController().post(() -> {markTutorialComplete(); return null; });
    }

    private Unit onAtlasReady() {
        // Runs later on the GL thread, so the fragment may have been destroyed in the meantime.
        if (this.isBlocked()) {
            return null;
        }

        TutorialTimeSwipeController controller = this.getLandscapeApp().getModel().getTimeSwipeController();
        controller.finishedEvent.add(this.onSwipeTutorialFinished);
        controller.start();
        return null;
    }

    private static Unit markTutorialComplete() {
        FeatureUtils.setTimeSwipeTutorialComplete(true);
        Options.getWrite().apply();
        return null;
    }

    private void startTutorialSwipe() {
        this.swipeStarted = true;

        // The swipe needs the tutorial atlas task; without it this throws instead of posting work.
        if (this.host.getMainFragment().getLandscapeApp().tutorialAtlasTask == null) {
            throw new RuntimeException( "myApp.tutorialAtlasTask is null");
        }
        
        this.getLandscapeApp().getGlThread().post(()->{ return this.onAtlasReady(); } );
    }

    private void onOptionsChange(Event event) {
        if (FeatureUtils.isTutorialComplete() && this.started) {
            this.stop();
        }
    }

    private void onTimerTick(Event e) {
        this.startTutorialSwipe();
    }

    @Override
    protected void onFinish() {
        instance = null;
        if (disposeTrace != null) {
            // A second onFinish throws and includes where the first one happened.
            throw new RuntimeException("second dispose\nlastDisposeException...\n" + CrashReporter.stackTraceOf(disposeTrace));
        }
        // During stop(), onCleanup has already stopped the timer; here it is detached and dropped.
        timer.stop();
        timer.onTick.remove(onTimerListener);
        timer = null;
        disposeTrace = new Exception();
    }

    @Override
    protected void onCleanup() {
        Analytics.logEvent("tutorial_complete", null);
        Options.getRead().onChange.remove(onOptionsChanged);
        timer.stop();
        // The controller listener is removed on the GL thread, where onAtlasReady added it.
        if (swipeStarted) this.getLandscapeApp().getGlThread().post(() -> {
            this.getLandscapeApp().getModel().getTimeSwipeController().finishedEvent.remove(onSwipeTutorialFinished);
            return null;
        });
    }

    @Override
    protected void onSuspend() {
        timer.stop();
    }

    @Override
    protected void onResume() {
        // Once the swipe has begun, resuming does not restart the countdown; otherwise reset is
        // called before start.
        if (swipeStarted) return;
        timer.reset();
        timer.start();
    }

    @Override
    protected void onStart() {
        Analytics.logEvent("tutorial_begin", null);
        Options.getRead().onChange.add(onOptionsChanged);
        if (tutorialPending) {
            this.startTutorialSwipe();
            return;
        }
        // Guide.start computed paused just before this hook, so a guide started in the background
        // waits for onResume.
        if (!paused) {
            this.timer.start();
        }
    }
}
