/*
 * Runs an on-screen tutorial over the landscape HUD that teaches swiping through time and then
 * pressing LIVE. start adds a finger sprite, a swipe arrow and a hint label, and sets the state to
 * SWIPE_FIRST. Two horizontal swipes that each move the time by at least two hours advance the
 * state to SWIPE_SECOND and then LIVE, where the finger points at the highlighted LIVE button.
 * When the moment becomes live again, the state turns DONE, the hint fades, and a timer tick 2000
 * ms later ends the tutorial. A 16 ms watchdog timer drives the arrow pulse and the finger motion.
 * HUD layout and language changes reposition the hint. cleanup detaches every listener and sprite
 * and fires finishedEvent.
 */
package app.guide;

import app.logging.AppLog;
import build.BuildFlags;

import i18n.Strings;

import rs.lib.mp.event.ObservableValue;

import timer.WatchdogTimer;

import stage.LandscapeStage;

import hud.LandscapeHud;

import app.LandscapeApp;

import ui.UiManager;

import rs.lib.gl.ui.ButtonSkin;
import rs.lib.gl.ui.UiControl;
import rs.lib.gl.ui.TextLabel;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.Point;
import rs.lib.mp.pixi.Sprite;
import rs.lib.mp.pixi.SpriteAtlas;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.time.Moment;

import yo.lib.gl.stage.LandscapeHostTouchController;
import yo.lib.gl.ui.timeBar.TimeBar;

public class TutorialTimeSwipeController {
    /**
     * Updated with null from cleanup, which runs on stop, on a missing live step and after DONE,
     * so it signals any ending, not only success.
     */
    public ObservableValue finishedEvent = new ObservableValue();
    /**
     * When true, the arrow stays at full alpha, the finger freezes at 0.7 of its cycle, the hint
     * moves up 5 scaled units, and the animation timer is not started, so start draws a single
     * still frame.
     */
    public boolean alphaFixed = false;
    /**
     * The state moves NONE, SWIPE_FIRST, SWIPE_SECOND, LIVE, DONE in that order; cleanup returns
     * it to NONE.
     */
    private static int STATE_NONE = 0;
    private static int STATE_SWIPE_FIRST = 1;
    private static int STATE_SWIPE_SECOND = 2;
    private static int STATE_LIVE = 3;
    private static int STATE_DONE = 4;
    private LandscapeApp host;
    private boolean started;
    private int state = STATE_NONE;
    private float spriteScale;
    private WatchdogTimer animationTimer;
    private Sprite fingerSprite;
    private TextLabel hintLabel;
    private Sprite arrowSprite;
    /**
     * Set only in showLiveStep, so isFinished reports whether the user reached the live step, not
     * whether the tutorial was stopped.
     */
    private boolean finished = false;

    public TutorialTimeSwipeController(LandscapeApp landscapeApp) {
        EventListener stopListener = (EventListener<Event>) event -> onStopRequested(event);
        this.host = landscapeApp;
    }

    private void onAnimationTick(Event event) {
        updateAnimation();
    }

    private void onStopRequested(Event event) {
        cleanup();
    }

    /**
     * Recomputes the layout for the current state: the finger over the LIVE button in LIVE, the
     * label's wrap width, the label position, and in the swipe states the arrow position.
     */
    private void updateHintPosition() {
        LandscapeStage stage = host.getStage();
        LandscapeHud hud = stage.hud;
        Stage sv = stage.getStageView();
        float scale = sv.getUiManager().scale;
        float stageWidth = sv.getWidth();
        boolean isOrientationPortrait = sv.getWidth() < sv.getHeight();
        float hintX = 0, hintY = 0;

        if (state == STATE_LIVE) {
            UiControl button = hud.getHudPanel().getLiveButton();
            float margin = scale * 5;

            // Without a LIVE button the finger is hidden and left where it was.
            fingerSprite.setVisible(button != null);
            if (fingerSprite.isVisible()) {
                button.validate();
                // The fingertip goes 35 scaled units in from the button's left edge, at its
                // bottom; the point is moved from the button parent's coordinates into the
                // finger parent's.
                Point arrowOffset = new Point(button.getX() + scale * 35, button.getY() + button.getHeight());
                button.parent.localToGlobal(arrowOffset, arrowOffset);
                Point targetPoint = fingerSprite.parent.globalToLocal(arrowOffset);
                fingerSprite.setX(targetPoint.x);
                fingerSprite.setY(targetPoint.y + margin);
            }
        }

        hintLabel.apply();
        // Wraps at the smaller of stage width minus 10 scaled units and 300 scaled units; e.g.
        // width 1080 and scale 3 give min(1050, 900) = 900.
        hintLabel.getTextField().setMaxWidth(Math.min(sv.getWidth() - 10 * scale, 300 * scale));
        hintLabel.invalidate();
        hintLabel.apply();

        if (state == STATE_SWIPE_FIRST || state == STATE_SWIPE_SECOND) {
            // Centred horizontally; vertically it sits below the time hint, shifted by that hint's
            // current offset.
            hintX = (sv.getWidth() / 2) - (hintLabel.getWidth() / 2);
            UiControl timeHint = hud.getTimeHint();
            float swipe = hud.getTimeHint().getOffset();
            int timebarBottom = (int) timeHint.getHeight();

            // in the landscape orientation the hint goes below the time bar
            if (BuildFlags.isTablet && !isOrientationPortrait) {
                TimeBar timeBar = hud.getTimeBarHolder().getTimeBar();
                timebarBottom = (int) (timeBar.getY() + timeBar.getHeight());
                timebarBottom += (int) (25 * scale);
            }

            // E.g. bottom 100, offset 20 and scale 2 give 100 + 20 + 10 = 130, or 126 with
            // alphaFixed, since 5 scaled units are 10 and then removed.
            hintY = (int) ((int) (timebarBottom + swipe) + 5 * scale);
            if (alphaFixed) {
                hintY = (int) (hintY - 5 * scale);
            }
        } else if (state == STATE_LIVE) {
            // Portrait puts the label's left edge at the finger's unrotated left edge (x minus
            // pivot times scale), below the finger. Landscape puts it right of the finger at the
            // finger's y.
            hintX = (int)(fingerSprite.getX() - fingerSprite.getPivotX() * fingerSprite.getScale());
            hintY = (int)(fingerSprite.getY() + fingerSprite.getHeight() + 5 * scale);

            if (!isOrientationPortrait) {
                float rightPos = fingerSprite.getX() - fingerSprite.getPivotX() * fingerSprite.getScale() + fingerSprite.getWidth();
                hintX = (int) rightPos;
                hintY = (int) fingerSprite.getY();
            }
        }

        // In DONE the label stays where it is while it fades out.
        if (state != STATE_DONE) {
            hintLabel.setX((int) hintX);
            hintLabel.setY((int) hintY);
        }

        // The arrow goes 5 scaled units below the label, centred on the stage, and the finger is
        // redrawn at once to follow it.
        float arrowY = hintY + (hintLabel.getHeight() + 5 * scale);
        if (state == STATE_SWIPE_FIRST || state == STATE_SWIPE_SECOND) {
            arrowSprite.setY((int) arrowY);
            arrowSprite.setX(stageWidth / 2);

            updateAnimation();
        }
    }

    /**
     * In DONE this is the delayed tick set by showLiveStep, and it ends the tutorial. Outside the
     * swipe states there is nothing to animate.
     */
    private void updateAnimation() {
        if (state == STATE_DONE) {
            animationTimer.stop();
            cleanup();
            return;
        }

        if (state != STATE_SWIPE_FIRST && state != STATE_SWIPE_SECOND) {
            return;
        }

        animateArrow();
    }

    private void animateArrow() {
        Stage sv = host.getStage().getStageView();
        UiManager uiManager = sv.getUiManager();
        int stageWidth = sv.getWidth();
        float scale = uiManager.scale;

        long timeScale = 1000;
        // Pulses once a second: a timestamp of 0 gives koef 1 and alpha 1.0, 250 gives koef 0.5
        // and alpha 0.75, and 500 gives koef 0 and alpha 0.5.
        long timeStamp = System.currentTimeMillis() % timeScale;
        float timeKoef = Math.abs((float) (timeStamp) / timeScale - 0.5f) * 2;
        float aRange = 0.5f;
        float alpha1 = timeKoef * aRange + (1 - aRange);
        float alpha = alphaFixed ? 1 : alpha1;
        arrowSprite.setAlpha(alpha);

        float fingerScale = 1;

        long now = System.currentTimeMillis();
        long animationCycle = now - animationStartTime;
        int fingerAnimationDuration = 4000;
        if (fingerSprite.isVisible()) {
            // A 4000 ms cycle mapped to 0..1. Up to 0.05 the finger is pressed at 1.3, up to 0.1
            // it shrinks to 1.0, up to 0.7 it slides from start to end, up to 0.75 it grows back
            // to 1.3 at the end, then it holds there.
            float position = (float) (animationCycle % fingerAnimationDuration) / fingerAnimationDuration;
            position = Math.abs(position);
            if (alphaFixed) {
                position = 0.7f;
            }
            // Start and end are the arrow's left and right ends shifted 20 scaled units right, at
            // the arrow's vertical middle, so the path is horizontal.
            float startX = arrowSprite.getX() - (arrowSprite.getWidth() / 2) + (20 * scale);
            float startY = arrowSprite.getY() + arrowSprite.getHeight() / 2;
            float endX = arrowSprite.getX() + (arrowSprite.getWidth() / 2) + (20 * scale);
            float endY = startY;
            float fingerX = startX;
            float fingerY = startY;
            if (position < 0.05) {
                fingerScale = 1.3f;
            }
            else if (position < 0.1) {
                // E.g. position 0.075 gives 1.3 - 0.5 * 0.3 = 1.15.
                fingerScale = 1.3f - ((position - 0.05f) / 0.05f) * 0.3f;
            }
            else if (position < 0.7) {
                float posInRange = position - 0.1f;
                float range = 0.6f;
                // E.g. position 0.4 gives posInRange 0.3, which is halfway between start and end.
                fingerX = startX + (endX - startX) * posInRange / range;
                fingerY = startY + (posInRange / range) * (endY - startY);
            }
            else if (position < 0.75) {
                fingerScale = 1 + ((position - 0.7f) / 0.05f) * 0.3f;
                fingerX = endX;
                fingerY = startY;
            }
            else {
                fingerX = endX;
                fingerY = startY;
                fingerScale = 1.3f;
            }

            // In right-to-left languages the path is mirrored across the stage width, to match the
            // arrow flipped in start.
            fingerX = Strings.isRtl ? stageWidth - fingerX : fingerX;

            fingerSprite.setX(fingerX);
            fingerSprite.setY(fingerY);
            // The final scale is the base finger scale times the phase scale times the UI scale.
            fingerSprite.setScaleX(spriteScale * fingerScale * scale);
            fingerSprite.setScaleY(spriteScale * fingerScale * scale);
        }
    }

    private EventListener momentListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {

            // Reacts only in LIVE; once the moment is live again, the tutorial moves to its final
            // step.
            if (state != STATE_LIVE) {
                return;
            }

            Moment moment = host.getTimeController().getTimeState().moment;
            if (moment.isLive()) {
                showLiveStep();
            }
        }
    };

    private void updateHintText() {
        // NONE and DONE both fall through to the closing message.
        String text = state == STATE_SWIPE_FIRST
                ? Strings.get("Swipe the screen to see weather changes over time")
                : state == STATE_SWIPE_SECOND ? Strings.get("And one more time")
                : state == STATE_LIVE ? Strings.get("Press the 'LIVE' button to return to current time")
                : Strings.get("Watch weather with pleasure");
        hintLabel.setText(text);
    }

    private EventListener languageListener = new EventListener<Event>() {
        private void refreshHint() {
            updateHintText();
            updateHintPosition();
        }

        @Override
        public void onEvent(Event event) {
            // Runs on the main handler and re-places the label, because the new text can change
            // its size.
            host.getMainHandler().execute(() -> refreshHint());
        }
    };

    /**
     * Removes the LIVE highlight and the finger, marks the tutorial finished, and fades the hint
     * over 1000 ms. The animation timer is reused with a 2000 ms delay so that its next tick sees
     * DONE and calls cleanup.
     */
    private void showLiveStep() {
        LandscapeHud hud = host.getStage().hud;
        ((ButtonSkin)(hud.getHudPanel().getLiveButtonView().getDefaultSkin())).stopHighlight();
        if (fingerSprite != null) {
            fingerSprite.parent.removeChild(fingerSprite);
            fingerSprite = null;
        }

        finished = true;
        state = STATE_DONE;
        hintLabel.setText(Strings.get("Watch weather with pleasure"));
        hintLabel.setTargetAlpha(0);
        hintLabel.setAlphaAnimationDuration(1000);
        updateHintPosition();

        animationTimer.stop();
        animationTimer.setDelay(2000);
        animationTimer.start();
    }

    private EventListener onSwipeStart = new EventListener<Event>() {
        @Override
        public void onEvent(Event eventArg) {
            // Hides the finger while the user swipes and records the moment's time at the start of
            // the swipe.
            fingerSprite.setVisible(false);
            Moment moment = host.getTimeController().getTimeState().moment;
            swipeStartMomentTime = moment.getTime();
        }
    };

    private EventListener onSwipeEnd = new EventListener<Event>() {
        @Override
        public void onEvent(Event eventArg) {
            // A zero start time means no swipe start was seen, so the end is ignored.
            if (swipeStartMomentTime == 0) {
                return;
            }
            fingerSprite.setVisible(true);
            Moment moment = host.getTimeController().getTimeState().moment;
            long timeShift = moment.getRealTime() - swipeStartMomentTime;

            int thresholdInHours = 2;
            // Integer division counts only whole hours. 7,199,999 ms gives 1, which is too short.
            // A backward shift of -3 h gives -3, so it never counts.
            if (timeShift / (60 * 60 * 1000) < thresholdInHours) {
                return;
            }

            // The first counted swipe switches the hint to the second step; the second counted
            // swipe leads on to the live step.
            if (swipeCount == 0) {
                state = STATE_SWIPE_SECOND;
                updateHintText();
                updateHintPosition();
            }
            swipeCount++;
            if (swipeCount < 2) {
                return;
            }

            // If the moment is already live there is no return to teach, so cleanup ends the
            // tutorial without the LIVE step.
            if (!moment.isLive()) {
                hideArrow();
                startLiveStep();
            }
            else {
                AppLog.trace("TutorialTimeSwipeController, live step missing");
                cleanup();
            }
        }
    };

    /**
     * Also unsubscribes from swipe events. Afterwards arrowSprite is null, so the state must leave
     * the swipe states, where animateArrow reads it.
     */
    private void hideArrow() {
        LandscapeHostTouchController touchController = host.getStage().hud.getTouchController();
        touchController.onHorizontalSwipeStart.remove(onSwipeStart);
        touchController.onHorizontalSwipeEnd.remove(onSwipeEnd);

        arrowSprite.parent.removeChild(arrowSprite);
        arrowSprite = null;
    }

    private void startLiveStep() {
        LandscapeStage stage = host.getStage();
        LandscapeHud hud = stage.hud;
        float scale = stage.getStageView().getUiManager().scale;
        // The timer stops for the LIVE step. The finger is turned upright at its base scale, and
        // the LIVE button is highlighted.
        animationTimer.stop();
        state = STATE_LIVE;
        fingerSprite.setRotation(0);
        fingerSprite.setScaleX(spriteScale * scale);
        fingerSprite.setScaleY(spriteScale * scale);
        ((ButtonSkin)(hud.getHudPanel().getLiveButtonView().getDefaultSkin())).startHighlight();
        updateHintText();
        updateHintPosition();
    }

    private void cleanup() {
        // The state is reset before the null check, and the timer is nulled after. A second call
        // therefore only resets the state, so the listeners are removed and finishedEvent fires
        // once per run.
        int previousState = state;
        state = STATE_NONE;
        if (animationTimer == null) return;

        animationTimer.stop();
        animationTimer.tickEvent.remove(animationListener);
        animationTimer = null;
        host.getStage().hud.getOnAfterLayout().remove(layoutListener);

        // The arrow still exists only if the tutorial ended during the swipe steps; in LIVE or
        // DONE hideArrow already removed it.
        if (previousState == STATE_SWIPE_FIRST || previousState == STATE_SWIPE_SECOND) {
            hideArrow();
        }
        if (fingerSprite != null) {
            fingerSprite.parent.removeChild(fingerSprite);
            fingerSprite = null;
        }

        if (hintLabel != null) {
            hintLabel.parent.removeChild(hintLabel);
            hintLabel = null;
        }

        host.getTimeController().getTimeState().moment.onChange.remove(momentListener);
        Strings.languageListeners.remove(languageListener);
        finishedEvent.update(null);
    }

    private EventListener animationListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            onAnimationTick(event);
        }
    };

    private EventListener layoutListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            onLayoutChanged(event);
        }
    };

    private void onLayoutChanged(Event event) {
        updateHintPosition();
    }

    /**
     * Base time of the finger's 4000 ms cycle, set in start.
     */
    private long animationStartTime;
    private int swipeCount = 0;
    private long swipeStartMomentTime;

    public void start() {
        // A repeat call is logged as an error but still runs when cleanup has returned the state
        // to NONE.
        if (started) {
            AppLog.error("TutorialTimeSwipeController start() for the second time");
        }
        started = true;
        if (state != STATE_NONE) {
            AppLog.warning("TutorialTimeSwipeController is running");
            return;
        }

        LandscapeStage stage = host.getStage();
        LandscapeHud landscapeHud = stage.hud;
        UiManager uiManager = stage.getStageView().getUiManager();
        float scale = uiManager.scale;

        spriteScale = TutorialMetrics.getFingerScale();
        SpriteAtlas atlas = host.assets.getAtlas();
        fingerSprite = atlas.createSprite("finger");
        fingerSprite.setPivotX(72);
        fingerSprite.setPivotY(7);
        // Tilts the finger by 30 degrees, converted to radians.
        fingerSprite.setRotation(30 * (float) Math.PI / 180f);
        fingerSprite.setScaleX(spriteScale * scale);
        fingerSprite.setScaleY(spriteScale * scale);
        landscapeHud.addChild(fingerSprite);

        arrowSprite = atlas.createSprite("swipe_arrow");
        arrowSprite.setPivotX(arrowSprite.getWidth() / 2);
        arrowSprite.setScaleX(spriteScale * scale);
        if (Strings.isRtl) {
            arrowSprite.setScaleX(-spriteScale * scale);
        }
        arrowSprite.setScaleY(spriteScale * scale);
        landscapeHud.addChild(arrowSprite);

        TextLabel textField = new TextLabel();
        textField.setAlphaKey("alpha");
        textField.setColorKey("color");
        textField.setEnabled(false);
        textField.fontStyle = uiManager.getFontManager().getMediumFontStyle();
        textField.setHudReadConflict(landscapeHud.getReadConflict());
        hintLabel = textField;
        landscapeHud.addChild(textField);
        // Re-places the hint after each HUD layout pass until cleanup removes this listener.
        landscapeHud.getOnAfterLayout().add(layoutListener);

        state = STATE_SWIPE_FIRST;
        swipeCount = 0;
        updateHintText();
        // The label starts invisible and fades in toward full alpha.
        hintLabel.setAlpha(0);
        hintLabel.setTargetAlpha(1);

        LandscapeHostTouchController touchController = stage.hud.getTouchController();
        touchController.onHorizontalSwipeStart.add(onSwipeStart);
        touchController.onHorizontalSwipeEnd.add(onSwipeEnd);

        Moment moment = host.getTimeController().getTimeState().moment;
        moment.onChange.add(momentListener);
        Strings.languageListeners.add(languageListener);

        updateHintPosition();

        animationStartTime = System.currentTimeMillis();
        // A 16 ms timer drives the animation; with alphaFixed it is created but not started.
        animationTimer = new WatchdogTimer(16);
        animationTimer.tickEvent.add(animationListener);
        updateAnimation(); // animate immediately to reflect alphaFixed
        if (!alphaFixed) {
            animationTimer.start();
        }
    }

    /**
     * Ends the tutorial at once through cleanup; unlike reaching DONE, it does not set finished.
     */
    public void stop() {
        cleanup();
    }

    public boolean isFinished() {
        return finished;
    }
}
