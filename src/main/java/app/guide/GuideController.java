package app.guide;

import android.app.Activity;

import app.LandscapeApp;
import app.landscape.ui.MainFragment;
import app.logging.AppLog;
import device.MemoryInfo;
import engine.Engine;
import settings.FeatureSchedule;
import settings.FeatureUtils;
import yo.app.R;

import java.util.ArrayDeque;

import rs.lib.mp.event.EventListener;

/**
 * Runs the main screen's guides, one at a time. start() begins the guide that is due by the
 * guides' own conditions, first the location search while there is no home (once a home is there,
 * the next due guide follows it); start(GuideOptions) begins the run that the main menu asks for.
 */
public class GuideController {
    private final MainFragment fragment;
    private final ArrayDeque<Guide> queue = new ArrayDeque<>();
    private Guide guide;
    private boolean autoPlay;
    private TutorialHudSwipeController hudSwipe;
    private final NewLandscapeViewModel newLandscapes = new NewLandscapeViewModel();

    /**
     * The guides start once the new landscapes are known (the showcase is read first).
     */
    public GuideController(MainFragment fragment) {
        this.fragment = fragment;
        newLandscapes.categories.add(categories -> {
            // Only a non-null value starts guides, so the reset to null after a new-landscape
            // offer starts nothing.
            if (categories != null && fragment.getLandscapeApp() != null && !fragment.isDestroyed()) start();
        });
    }

    public MainFragment getMainFragment() {
        return fragment;
    }

    /**
     * Starts the due guide, unless one is running; with none due, the HUD-swipe overlay comes once
     * the time-swipe tutorial is complete, until the HUD was swiped down or the overlay closed.
     */
    public void start() {
        // One guide at a time: a call while a guide runs does nothing.
        if (guide != null) return;
        // Without the new landscapes this only loads them; the categories listener calls start
        // again.
        if (newLandscapes.categories.getValue() == null) {
            newLandscapes.loadItems();
            return;
        }
        Guide due = findDueGuide();
        if (due != null) run(due);
        else if (hudSwipe == null && FeatureUtils.isTutorialComplete() && !FeatureUtils.isHudSwipeDownDone()
                && !FeatureUtils.isHudSwipeClosed()) startHudSwipe();
    }

    private void startHudSwipe() {
        LandscapeApp app = fragment.getLandscapeApp();
        // Held in a local so the posted lambda starts this same instance.
        TutorialHudSwipeController hudSwipe = new TutorialHudSwipeController(app);
        this.hudSwipe = hudSwipe;
        hudSwipe.hideSignal.add((EventListener<Object>) e -> AppLog.info("GuideController", "finished TutorialHudSwipeController"));
        app.getGlThread().post(() -> {
            hudSwipe.start();
            return null;
        });
    }

    public void start(GuideOptions options) {
        if (guide != null) guide.stop();
        queue.clear();
        autoPlay = options.getAutoPlay();
        if (options.getShowWelcome()) queue.add(new EggHuntGuide(this));
        if (options.getShowTips()) queue.add(new LandscapeDiscoveryGuide(this));
        // With neither option set nothing starts, and a running guide stays stopped.
        if (!queue.isEmpty()) run(queue.poll());
    }

    private Guide findDueGuide() {
        // The order is the priority: home search, HUD tutorial, sale, notification offer, random
        // offer, then new landscapes.
        if (Engine.getInstance().getAccount().userStore().getHomeId() == null) return new InitialLocationSearchGuide(this);
        if (!FeatureUtils.isTutorialComplete()) return new HudTutorialGuide(this);
        if (Engine.getInstance().getSale().getDiscount() > 0 && FeatureSchedule.isDue("sale")) return new SaleDialogGuide(this);
        Activity activity = fragment.requireActivity();
        if (TemperatureNotificationOffer.isAvailable() && !MemoryInfo.areNotificationsEnabled(activity)
                && FeatureSchedule.isDue("temperatureNotificationMissing")) {
            return new TemperatureNotificationOffer(this);
        }
        if (!FeatureSchedule.isRandomOffered()) return new RandomLandscapeOffer(this);
        String landscapeId = newLandscapes.getFirstLandscapeId();
        if (landscapeId != null) return newLandscapeOffer(landscapeId);
        return null;
    }

    /**
     * Offers the first of the new landscapes; opening it marks them notified, a cancel leaves them
     * to be offered again. They are read again at the next start.
     */
    private Guide newLandscapeOffer(String landscapeId) {
        SpecificLandscapeOffer offer = new SpecificLandscapeOffer(this, landscapeId, R.drawable.landscape_thumb_placeholder);
        offer.finishSignal.add((EventListener<Guide>) g -> {
            newLandscapes.onGuideFinish(!g.isFinished());
            // The null reset makes the next start read the new landscapes again.
            newLandscapes.categories.setValue(null);
        });
        return offer;
    }

    /**
     * Offers the locked landscape picked in the list, in place of the running guide.
     */
    public void startLockedLandscapeOffer(String landscapeId) {
        // The queue is emptied so that no queued guide follows this offer.
        queue.clear();
        if (guide != null) guide.stop();
        run(new LockedLandscapeOffer(this, landscapeId, R.drawable.landscape_thumb_placeholder));
    }

    private void run(Guide guide) {
        // Set before start, so a finish during start is matched as the current guide.
        this.guide = guide;
        AppLog.info("GuideController", "start " + guide.getClass().getSimpleName());
        guide.start();
    }

    /**
     * Stops the running guide, when the screen goes.
     */
    public void dispose() {
        queue.clear();
        if (guide != null) guide.stop();
        // Stopped on the GL thread, where it was started.
        if (hudSwipe != null) fragment.getLandscapeApp().getGlThread().post(() -> {
            hudSwipe.stopIfNotFinished();
            return null;
        });
    }

    public void onGuideFinished(Guide guide) {
        AppLog.info("GuideController", "finished " + guide.getClass().getSimpleName());
        // The finish of a guide that is no longer current is ignored.
        if (this.guide != guide) return;
        this.guide = null;
        // With autoPlay the next queued guide starts; otherwise, once the location search has
        // given a home, the due guide is looked for.
        if (autoPlay && !queue.isEmpty()) run(queue.poll());
        else if (guide instanceof InitialLocationSearchGuide && Engine.getInstance().getAccount().userStore().getHomeId() != null) start();
    }
}
