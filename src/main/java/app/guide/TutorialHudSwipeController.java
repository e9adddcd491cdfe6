/*
 * Drives an on-screen finger hint for the HUD swipe tutorial. start() collects the swipe HUD,
 * header and time bar widgets, adds a finger sprite, a hint label and a hidden close button to the
 * HUD layer, picks the initial state and subscribes to frame, swipe, inspector and layout events.
 * Each frame animates the finger when expanded or pulses the inspector when collapsed. Swipe-end
 * events switch state or call onSwipeDone once the round trip, or in swipe-down mode a single
 * expand, is done. stopHud() undoes subscriptions and display objects and fires hideSignal.
 */
package app.guide;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import app.LandscapeApp;

import core.AppComponents;
import app.logging.AppLog;
import build.BuildFlags;

import analytics.Analytics;
import diagnostics.ErrorReporter;

import kotlin.jvm.functions.Function0;

import header.HeaderPanel;

import hud.LandscapeHud;
import hud.SwipeHud;

import i18n.Strings;

import kotlin.Unit;

import rs.lib.mp.event.ObservableValue;

import rs.lib.gl.ui.Button;
import rs.lib.gl.ui.UiControl;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayUtil;
import rs.lib.mp.pixi.Point;
import rs.lib.mp.pixi.Sprite;
import rs.lib.mp.pixi.Stage;

import settings.FeatureUtils;

import app.landscape.LandscapeViewModel.Ticker;

import ui.UiManager;

import stage.LandscapeStage;

import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.inspector.Inspector;
import yo.lib.gl.ui.inspector.InspectorFolder;
import yo.lib.gl.ui.timeBar.TimeBar;

/**
 * Shows a finger hint over the HUD. STATE_EXPANDED asks the user to drag the HUD up, and
 * STATE_COLLAPSED asks the user to tap the temperature. startState is the state at start and
 * decides when a swipe counts as done.
 */
public class TutorialHudSwipeController {
    /**
     * Set through setMode; MODE_SWIPE_DOWN makes start use the collapsed state and finish after
     * one expand.
     */
    public static int MODE_DEFAULT = 0;
    public static int MODE_SWIPE_DOWN = 1;
    /**
     * EXPANDED animates a drag-up gesture; COLLAPSED parks the finger under the temperature and
     * pulses the inspector.
     */
    private static int STATE_DEFAULT = 0;
    private static int STATE_EXPANDED = 1;
    private static int STATE_COLLAPSED = 2;
    /**
     * Time before the close button appears, counted down each frame through delayRemaining.
     */
    private static long WAIT_DELAY_MS = 2000;
    private Interpolator interpolator = new AccelerateInterpolator();
    /**
     * fingerY and targetY are the start and end of the drag animation in the finger's parent
     * coordinates.
     */
    private float fingerY;
    private float targetY;
    private float baseScale;
    private Inspector inspectorView;
    private TemperatureIndicator temperatureIndicator;
    private TimeBar timeBar;
    /**
     * Origin of the animation phase; reset whenever the finger's x changes or its visibility
     * flips, so the gesture replays from its beginning.
     */
    private long lastMoveTime;
    private float fingerX;
    private int state = STATE_DEFAULT;
    /**
     * State at start(); together with mode it decides whether a swipe end finishes the tutorial or
     * switches state.
     */
    private int startState = state;
    private int mode = MODE_DEFAULT;
    private boolean finished = false;
    /**
     * -1 means no countdown is running.
     */
    private long delayRemaining = -1;
    private Ticker frameTicker = null;
    private InspectorFolder inspector;
    /**
     * Set to null by each stopHud call so observers can hide the tutorial.
     */
    public ObservableValue hideSignal = new ObservableValue<Object>();
    private SwipeHud swipeHud;
    private LandscapeApp landscapeApp;
    private Sprite fingerSprite;
    private Button hudLabel;
    private Button closeButton;
    private EventListener<Event> onLayoutListener = (Event e) -> {
        this.onLayout(e);
    };

    /**
     * Clears the inspector's pressed look when a drag begins and hides the finger while dragging.
     */
    private EventListener onSwipeStartListener = new EventListener<Event>() {
        public void onEvent(Event e) {
            inspector.skin.setPressed(false);
            updateVisibility();
        }
    };

    private EventListener onSwipeEndListener = new EventListener<Event>() {
        public void onEvent(Event e) {
            updateVisibility();
            // Expanded hint with the HUD now collapsed: if the tutorial started collapsed, this
            // completes the round trip. Otherwise it switches to the tap hint and resets the
            // finger to base scale, dropping any animation scale.
            if (state == STATE_EXPANDED) {
                if (!swipeHud.isExpanded()) {
                    if(startState == STATE_COLLAPSED) {
                        onSwipeDone();
                        return;
                    }
                    state = STATE_COLLAPSED;
                    float uiScale = landscapeApp.getLandscapeView().getStage().getUiManager().scale;
                    fingerSprite.setScaleX(baseScale * uiScale);
                    fingerSprite.setScaleY(baseScale * uiScale);
                    updateHint();
                }
            } else if (state == STATE_COLLAPSED && swipeHud.isExpanded()) {
                AppComponents.get().getThreadController().execute(new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        FeatureUtils.setHudSwipeDownDone(true);
                        return null;
                    }
                });
                // Finishes when this expand completes the round trip or is the only gesture
                // swipe-down mode asks for. Otherwise it switches to the drag-up hint and, if the
                // close button is still hidden, restarts its delay.
                if(startState == STATE_EXPANDED || mode == MODE_SWIPE_DOWN) {
                    onSwipeDone();
                    return;
                }

                state = STATE_EXPANDED;
                if (!closeButton.isVisible()) {
                    delayRemaining = WAIT_DELAY_MS;
                }
                updateVisibility();
                animateFinger();
                updateHint();
            }
            // Re-anchors the finger and the label to the new state and HUD offset.
            updatePosition();
        }
    };

    private EventListener onInspectorListener = new EventListener<Event>() {
        public void onEvent(Event e) {
            // When the tutorial began expanded and is now on the tap hint, an inspector action
            // removes the label; the close button stays.
            if (state == STATE_COLLAPSED) {
                if (startState == STATE_EXPANDED) {
                    if (hudLabel != null) {
                        hudLabel.parent.removeChild(hudLabel);
                        hudLabel = null;
                    }
                }
            }
        }
    };

    private EventListener onCloseListener = new EventListener() {
        public void onEvent(Object event) {
            // In the expanded state the HUD may be shifted by the hint animation, so its offset is
            // reset before stopping.
            if (state == STATE_EXPANDED) {
                swipeHud.setHintOffset(0);
            }

            AppComponents.get().getThreadController().execute(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    FeatureUtils.setHudSwipeClosed(true);
                    return null;
                }
            });

            stopHud();
        }
    };

    private EventListener<Event> onFrameListener = new EventListener<Event>() {
        public void onEvent(Event event) {
            // Frame time from the landscape ticker drives the close-button countdown; e.g. at 16
            // ms per frame the 2000 ms delay runs out after about 125 frames, and the button
            // appears only if still expanded.
            long deltaMs = frameTicker.deltaMs;
            if (delayRemaining != -1) {
                delayRemaining -= deltaMs;
                if (delayRemaining < 0) {
                    delayRemaining = -1;
                    if (state == STATE_EXPANDED) {
                        closeButton.setVisible(true);
                    }
                }
            }

            if (state == STATE_EXPANDED) {
                animateFinger();
            } else if (state == STATE_COLLAPSED) {
                // The pulse uses wall-clock time, not deltaMs: with ms within the current second,
                // alpha is abs(ms/1000 - 0.5) * 1.6 + 0.2. So 0 ms gives 1.0, 250 ms gives 0.6 and
                // 500 ms gives 0.2, a one-second pulse between 0.2 and 1.
                deltaMs = (System.currentTimeMillis() % 1000);
                float alpha = (float) deltaMs / 1000;
                alpha = Math.abs(alpha - 0.5f) * 0.8f * 2 + 0.2f;
                inspector.setAlpha(alpha);
            }
        }
    };

    public TutorialHudSwipeController(LandscapeApp landscapeApp) {
        this.landscapeApp = landscapeApp;
    }

    /**
     * Logs the analytics event, then tears down the same way as a close.
     */
    private void onSwipeDone() {
        Analytics.logEvent("tut_hud_swipe_done", null);
        this.stopHud();
    }

    /**
     * The detach block runs only if start() has set frameTicker; hideSignal fires either way, so
     * stopping before start still notifies observers.
     */
    private void stopHud() {
        this.finished = true;
        this.started = false;

        if (this.frameTicker != null) {
            this.frameTicker.onFrame.remove(this.onFrameListener);
            if (this.state == STATE_EXPANDED) this.swipeHud.setHintOffset(0);
            this.swipeHud.onSwipeStart.remove(this.onSwipeStartListener);
            this.swipeHud.onSwipeEnd.remove(this.onSwipeEndListener);
            // Cleared after its listeners were removed just before.
            this.swipeHud = null;
            this.inspector.setAlpha(1);
            this.inspector.onAction.remove(this.onInspectorListener);
            this.landscapeApp.getLandscapeView().hud.getOnAfterLayout().remove(this.onLayoutListener);

            if (this.fingerSprite != null) {
                this.fingerSprite.parent.removeChild(this.fingerSprite);
                this.fingerSprite = null;
            }

            if (this.hudLabel != null) {
                this.hudLabel.parent.removeChild(this.hudLabel);
                this.hudLabel = null;
            }

            if (this.closeButton != null) {
                this.closeButton.onPress.remove(this.onCloseListener);
                this.closeButton.parent.removeChild(this.closeButton);
                this.closeButton = null;
            }
        }
        this.hideSignal.setValue(null);
    }

    private void onLayout(Event e) {
        this.updatePosition();
    }

    private void updatePosition() {

        // Layout events can arrive after stopHud; finished makes them no-ops.
        if (this.finished) return;

        LandscapeStage landscapeStage = this.landscapeApp.getLandscapeView();
        LandscapeHud hudLayer = landscapeStage.hud;
        Stage stage = landscapeStage.getStage();
        float uiScaleFactor =  stage.getUiManager().scale;

        // Square or wider stages count as horizontal; only the tablet label placement uses this.
        boolean verticalLayout = !(stage.getWidth() >= stage.getHeight());

        if (this.state == STATE_EXPANDED) {

            Point exchangePoint = new Point();

            // The finger aims at the centre of the first visible target: the open inspector, else
            // the visible time bar, else the temperature indicator. The point is converted from
            // the target's parent to global coordinates and then into the finger's parent.
            if (this.inspector.isOpen()) {
                exchangePoint.x = this.inspectorView.getX() + this.inspectorView.getWidth() / 2;
                exchangePoint.y = this.inspectorView.getY() + this.inspectorView.getHeight() / 2;
                this.inspectorView.parent.localToGlobal(exchangePoint, exchangePoint);
            } else if (this.timeBar.isVisible()) {
                exchangePoint.x = this.timeBar.getX() + this.timeBar.getWidth() / 2;
                exchangePoint.y = this.timeBar.getY() + this.timeBar.getHeight() / 2;
                this.timeBar.parent.localToGlobal(exchangePoint, exchangePoint);
            } else {
                exchangePoint.x = this.temperatureIndicator.getX() + this.temperatureIndicator.getWidth() / 2;
                exchangePoint.y = this.temperatureIndicator.getY() + this.temperatureIndicator.getHeight() / 2;
                this.temperatureIndicator.parent.localToGlobal(exchangePoint, exchangePoint);
            }
            this.fingerSprite.parent.globalToLocal(exchangePoint, exchangePoint);

            // Only an x change restarts the animation cycle; a y change is picked up on the next
            // frame.
            if (this.fingerX != exchangePoint.x) {
                this.fingerX = exchangePoint.x;
                this.lastMoveTime = System.currentTimeMillis();
            }
            this.fingerY = exchangePoint.y;
            // The drag ends at a fixed y of minus twice the finger's height, above its parent's
            // top edge, whatever fingerY is.
            this.targetY = -DisplayUtil.INSTANCE.measureHeight(this.fingerSprite) * 2;

            this.animateFinger();
        } else if (this.state == STATE_COLLAPSED) {
            // Validated first so its size is current; the finger tip sits centred 2 UI units below
            // the indicator's bottom edge.
            this.temperatureIndicator.validate();
            Point exchangePoint = new Point(this.temperatureIndicator.getX() + this.temperatureIndicator.getWidth() / 2, this.temperatureIndicator.getY() + this.temperatureIndicator.getHeight() + uiScaleFactor * 2);
            this.temperatureIndicator.parent.localToGlobal(exchangePoint, exchangePoint);
            this.fingerSprite.parent.globalToLocal(exchangePoint, exchangePoint);
            this.fingerSprite.setX(exchangePoint.x);
            this.fingerSprite.setY(exchangePoint.y);
        }

        if (hudLabel != null) {
            // Width is capped at the smaller of stage width minus 10 UI units and 300 UI units,
            // e.g. scale 2 on a 500-wide stage gives min(480, 600) = 480. Apply, invalidate, apply
            // re-measures after the cap so getWidth is current for centring.
            this.hudLabel.apply();
            this.hudLabel.getTextField().setMaxWidth(Math.min(stage.getWidth() - uiScaleFactor * 10, uiScaleFactor * 300));
            this.hudLabel.invalidate();
            this.hudLabel.apply();
            
            int labelX = (int) (stage.getWidth() / 2 - (this.hudLabel.getWidth() / 2));
            UiControl topBar = hudLayer.getSwipeHud();
            // The label sits below the swipe HUD plus its current offset, or on tablets in
            // horizontal layout 25 units under the time bar. It then moves 25 more units down when
            // expanded, or 50 when collapsed.
            int labelY = (int) (topBar.getHeight() + this.swipeHud.getOffset());
            if (BuildFlags.isTablet) {
                if (!verticalLayout) {
                    TimeBar timeBar = hudLayer.getBottomBar().getTimeBar();
                    labelY = (int) (timeBar.getY() + timeBar.getHeight() + uiScaleFactor * 25);
                }
            } 
            labelY = (int) (labelY + (this.state == STATE_EXPANDED ? uiScaleFactor * 25 : uiScaleFactor * 50));
            this.hudLabel.setX(labelX);
            this.hudLabel.setY(labelY);
            this.closeButton.apply();
            // The close button is centred on the label's top-right corner.
            this.closeButton.setX(labelX + this.hudLabel.getWidth() - this.closeButton.getWidth() / 2);
            this.closeButton.setY(labelY - this.closeButton.getHeight() / 2);
        }
    }

    private void animateFinger() {
        float uiScaleFactor = this.landscapeApp.getLandscapeView().getStage().getUiManager().scale;

        // Elapsed time since lastMoveTime sets the phase of a 2000 ms cycle.
        long deltaMs = System.currentTimeMillis() - this.lastMoveTime;

        if (!this.fingerSprite.isVisible())
            return;
        
        float period = 2000;
        float t = deltaMs % period / period;
        t = Math.abs(t);
        float trackProgress = 1;
        float scale = 1.3f;
        float y;
        // Phases: t below 0.2, the first 400 ms, holds at fingerY with scale 1.3. From 0.2 to 0.4
        // the scale shrinks to 1.0, e.g. t 0.3 gives 1.15. The rest moves from fingerY toward
        // targetY with acceleration at scale 1.
        if (t < 0.2) {
            y = this.fingerY;
        } else if (t < 0.4) {
            scale = 1.3f - (t - 0.2f) * 0.3f / 0.2f;
            y = this.fingerY;
        } else {
            y = (t - 0.4f) / 0.6f;
            float tt = interpolator.getInterpolation(y);
            float startY = this.fingerY;
            y = startY + (this.targetY - startY) * tt;
            scale = 1;
        }
        this.fingerSprite.setX(this.fingerX);
        this.fingerSprite.setY(y);
        this.fingerSprite.setScaleX(scale * this.baseScale * uiScaleFactor);
        this.fingerSprite.setScaleY(scale * this.baseScale * uiScaleFactor);
        // trackProgress runs from 0 to 1 during the move and stays 1 otherwise.
        if (t > 0.4 && t < 1)
            trackProgress = (t - 0.4f) / 0.6f;
        
        // The offset is 0 at both ends of the move and -37.5 UI units halfway: trackProgress 0.5
        // gives (0 - 0.5) * 75 = -37.5, so the HUD dips while the finger drags.
        float hintOffset = (Math.abs(trackProgress - 0.5f) - 0.5f) * 75 * uiScaleFactor;
        this.swipeHud.setHintOffset(hintOffset);
    }

    private void updateHint() {
        String text;
        if (this.state == STATE_EXPANDED) {
            text = Strings.get("To hide weather information, drag it upwards");
        } else {
            text = Strings.get("Tap the temperature to reveal weather information");
        }
        this.hudLabel.setText(text);
    }

    private void updateVisibility() {
        // No-op once stopHud has cleared the sprite.
        if (this.fingerSprite == null) return;
        
        boolean visible = !this.swipeHud.isDragging();
        // Acts only on a flip, and each flip restarts the animation cycle.
        if (this.fingerSprite.isVisible() == visible) return;
        
        this.lastMoveTime = System.currentTimeMillis();
        this.fingerSprite.setVisible(visible);
        // In the collapsed state, the inspector is set fully opaque at the moment the finger
        // hides.
        if(this.state == STATE_COLLAPSED && !visible) this.inspector.setAlpha(1);
    }

    public void stopIfNotFinished() {
        if (!this.finished) {
            this.stopHud();
        }
    }

    /**
     * Read by start() for the initial state and by swipe-end handling, so it takes full effect
     * only when set before start().
     */
    public void setMode(int value) {
        if (this.mode == value) return;
        
        this.mode = value;
    }

    private boolean started;

    /**
     * A second call is logged but still proceeds, adding listeners and display objects again.
     */
    public void start() {
        if (this.started) {
            AppLog.error("TutorialHudSwipeController.start() for the second time");
        }
        
        this.started = true;

        Analytics.logEvent("tut_hud_swipe_start", null);

        LandscapeStage landscapeStage = this.landscapeApp.getLandscapeView();
        LandscapeHud hudLayer = landscapeStage.hud;
        UiManager uiManager = landscapeStage.getStage().getUiManager();
        float uiScaleFactor = uiManager.scale;

        this.finished = false;
        this.swipeHud = hudLayer.getSwipeHud();
        this.swipeHud.onSwipeStart.add(this.onSwipeStartListener);
        this.swipeHud.onSwipeEnd.add(this.onSwipeEndListener);
        HeaderPanel header = hudLayer.getHeader();
        this.temperatureIndicator = header.getTemperatureIndicator();
        this.inspectorView = header.getInspector();
        this.inspector = header.getInspectorFolder();
        this.inspector.onAction.add(this.onInspectorListener);
        this.timeBar = hudLayer.getBottomBar().getTimeBar();
        // Finger scale is baseScale times the UI scale; animateFinger multiplies both by its phase
        // scale.
        this.baseScale = TutorialMetrics.getFingerScale();
        this.fingerSprite = this.landscapeApp.tutorialAtlasTask.getAtlas().createSprite("finger");
        this.fingerSprite.setPivotX(72);
        this.fingerSprite.setPivotY(0);
        this.fingerSprite.setScaleX(this.baseScale * uiScaleFactor);
        this.fingerSprite.setScaleY(this.baseScale * uiScaleFactor);
        hudLayer.addChild(this.fingerSprite);
        this.hudLabel = new Button();
        this.hudLabel.setPressEffect("alpha");
        this.hudLabel.setHoverEffect("color");
        this.hudLabel.setEnabled(false);
        this.hudLabel.fontStyle = uiManager.getFontManager().getMediumFontStyle();
        this.hudLabel.setHudReadConflict(hudLayer.getHudReadConflict());
        hudLayer.addChild(this.hudLabel);
        this.closeButton = new Button();
        this.closeButton.name = "close-button";
        this.closeButton.init();
        this.closeButton.minTouchHeight = uiScaleFactor * 50;
        this.closeButton.minTouchWidth = uiScaleFactor * 50;
        hudLayer.addChild(this.closeButton);
        this.closeButton.setVisible(false);
        this.closeButton.onPress.add(this.onCloseListener);

        // In default mode with an expanded HUD, the close button appears after WAIT_DELAY_MS.
        if (this.mode == MODE_DEFAULT && this.swipeHud.isExpanded()) {
            this.delayRemaining = WAIT_DELAY_MS;
        }
        
        hudLayer.getOnAfterLayout().add(this.onLayoutListener);
        this.state = STATE_EXPANDED;
        // A collapsed HUD or swipe-down mode starts on the tap hint; swipe-down with an expanded
        // HUD is reported but still proceeds collapsed.
        if (!this.swipeHud.isExpanded() || this.mode == MODE_SWIPE_DOWN) {
            if(this.swipeHud.isExpanded()) {
                ErrorReporter.report(new IllegalStateException("Hud is expanded, but SWIPE_DOWN mode requested"));
            }
            this.state = STATE_COLLAPSED;
        }
        this.startState = this.state;
        this.updateHint();
        
        this.lastMoveTime = System.currentTimeMillis();
        // Subscribes to frames last, after the state and hint are set, then positions the finger
        // right away.
        this.frameTicker = hudLayer.getLandscapeContext().ticker;
        this.frameTicker.onFrame.add(this.onFrameListener);
        this.updateVisibility();
        this.updatePosition();
    }
}
