/*
 * Runs a guide step that opens the landscape collection dialog and, depending on how it closes,
 * either ends the step or opens a landscape screen for a result through the activity router. The
 * public fields (title, landscapeId, scrollToMiddle, galleryAndCameraDiscovery, mode) feed the
 * dialog and the screen's extras, so they take effect only if set before the step starts.
 * discoveryShown becomes true when the user selects in the dialog, or in gallery-and-camera mode
 * when the returned result does not report popBackStack. Work is posted to the main handler or the
 * thread controller, so the posted methods recheck the disposed or blocked state first.
 */
package app.guide;

import android.content.Intent;
import android.os.Bundle;

import hud.CollectionDialog;
import hud.CollectionSource;

import i18n.Strings;

import rs.lib.mp.event.ObservableValue;

import analytics.Analytics;

import analytics.AnalyticsEvents;
import core.AppComponents;
import app.logging.AppLog;

import kotlin.Unit;

import intent.IntentListener;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import java.util.HashMap;

public class LandscapeDiscoveryGuide extends GuideStep {
    /**
     * Removes itself from the dialog's finishedEvent, so it handles one result per dialog.
     */
    private EventListener onGalleryResult = new EventListener<Event>() {
        private Unit finishGuide() {
            if (disposed) return null;

            // If the app is gone when the posted task runs, the step is left running and only an
            // error is logged.
            if (getLandscapeApp() == null) {
                AppLog.logError("Guide.glFinish(), app is null, skipped", "this=LandscapeDiscoveryGuide");
                return null;
            }

            stop();
            return null;
        }

        @Override
        public void onEvent(Event eventArg) {
            CollectionDialog.Event e = (CollectionDialog.Event) eventArg;
            e.dialog.finishedEvent.remove(this);

            // Only RESULT_SELECTED counts as shown; any other result leaves discoveryShown false,
            // and the close callback decides what happens next.
            discoveryShown = e.result == CollectionDialog.RESULT_SELECTED;
            if (discoveryShown) {
                AppComponents.get().getThreadController().post(() -> finishGuide());
            }
        }
    };

    public ObservableValue<Object> resultEvent;
    public boolean discoveryShown = false;
    public String title;
    public String landscapeId;
    public boolean scrollToMiddle;
    public boolean galleryAndCameraDiscovery;
    public int mode;

    public LandscapeDiscoveryGuide(GuideController guideHost) {
        super(guideHost);
        resultEvent = new ObservableValue<>();

        title = null;
        landscapeId = null;
        scrollToMiddle = false;
        galleryAndCameraDiscovery = false;
        mode = CollectionDialog.DEFAULT_MODE;

        title = Strings.get("Landscape collection");
    }

    private IntentListener activityResultListener = new IntentListener() {
        @Override
        public void onResult(Intent data) {
            // popBackStack is true only when data exists and carries the extra set to false. With
            // null data it is false, so in gallery-and-camera mode discoveryShown becomes true.
            boolean popBackStack = data != null && !data.getBooleanExtra("extra_gallery_and_camera_buttons_discovery", true);

            if (galleryAndCameraDiscovery && !popBackStack) {
                discoveryShown = true;
            }

            // Stops only a step still running, so a result arriving after the step already ended
            // does nothing more.
            if (isStarted()) {
                stop();
            }
        }
    };

    private Unit startDiscovery() {
        if (isBlocked()) {
            return null;
        }

        showCollectionDialog();
        return null;
    }

    private void showCollectionDialog() {
        CollectionSource collection = getLandscapeApp().getStage().hud.getLocationPanel().getCollection();
        CollectionDialog dialog = new CollectionDialog(collection, new Runnable() {
            // A blocked guide or an already open landscape ends the step; only otherwise is the
            // landscape screen opened.
            private Unit handleClose() {
                if (isBlocked()) {
                    stop();
                    return null;
                }

                if (getLandscapeApp().isLandscapeOpen()) {
                    stop();
                    return null;
                }

                openLandscape();

                return null;
            }

            @Override
            public void run() {
                AppComponents.get().getThreadController().post(() -> handleClose());
            }
        });
        dialog.setTitle(title);
        dialog.mode = mode;
        dialog.finishedEvent.add(onGalleryResult);
        dialog.show();
    }

    private void openLandscape() {
        Bundle extras = new Bundle();
        // The extras tell the opened screen which landscape to scroll to and whether to centre it;
        // the discovery flag is added only in gallery-and-camera mode.
        extras.putString("extra_scroll_to_landscape", landscapeId);
        extras.putBoolean("extra_scroll_to_middle", scrollToMiddle);
        if (galleryAndCameraDiscovery) {
            extras.putBoolean("extra_gallery_and_camera_buttons_discovery", true);
        }
        // Cleared before the screen opens, so listeners do not see a value from an earlier run.
        resultEvent.reset();

        HashMap<String, String> params = new HashMap<>();
        params.put("name", "landscape_discovery_guide_open_landscape");
        Analytics.logEvent(AnalyticsEvents.GUIDE, params);
        getMainFragment().getActivityRouter().startActivityForResult(extras, activityResultListener);
    }

    @Override
    protected void doStart() {
        // Posted so the dialog is shown from the main handler; startDiscovery rechecks isBlocked
        // at that later point.
        getLandscapeApp().getMainHandler().post(() -> startDiscovery());
    }
}
