/*
 * Shows the moment model's temperature as centred text, with an optional expand mark in the
 * bottom-left corner. Subscriptions to weather changes, unit changes and colour-scheme changes are
 * added when the indicator joins a stage and removed when it leaves. Each of these re-runs update
 * or updateColor. doInit must create the text field and mark before any of these run, and both
 * update paths need a stage for the UiManager. While the expand hint is visible, a timer pulses
 * the mark's alpha and takes over from the scheme's alpha.
 */
package yo.lib.gl.ui;

import timer.WatchdogTimer;

import font.FontStyle;

import format.WeatherFormatter;

import moment.MomentModel;
import moment.MomentModelDelta;

import rs.lib.mp.event.ObservableValue;

import text.TextField;

import ui.UiManager;

import units.UnitManager;

import rs.lib.gl.ui.SkinnedContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.ValueEvent;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayUtil;
import rs.lib.mp.pixi.Sprite;

import yo.lib.mp.gl.core.CoreContext;

public class TemperatureIndicator extends SkinnedContainer {
    private DisplayObject myExpandMark;
    public FontStyle fontStyle;
    private TextField myTxt;
    private MomentModel myMomentModel;
    private boolean myIsExpandable = false;
    /**
     * While this is true, the highlight tick owns the mark's alpha and updateColor leaves it
     * alone.
     */
    private boolean myIsExpandHintVisible;
    private Container myTransparentSkin;
    private boolean myIsTransparent = false;
    private WatchdogTimer myHighlightTimer;
    /**
     * Length of one full alpha pulse, in the same units as the highlight timer's current time.
     */
    private int myHighlightPeriod = 1500;

    /**
     * Only deltas flagged all or weather trigger update; other moment changes leave the text as it
     * is.
     */
    private EventListener onMomentModelChange = e -> {
        MomentModelDelta delta = (MomentModelDelta) ((ValueEvent) e).value;
        if (delta.all || delta.weather) {
            update();
        }

    };

    /**
     * The update is queued on the thread controller rather than run inside the unit-change
     * callback.
     */
    private EventListener onUnitSystemChange = e -> {
        getThreadController().enqueue(()->{
            update();
            return null;
        });
    };

    private EventListener onSchemeChange = new EventListener<Event>() {
        public void onEvent(Event e) {
            updateColor();
        }
    };

    private EventListener tickHighlight = new EventListener<Event>() {
        public void onEvent(Event e) {
            if (!myIsExpandHintVisible) return;
            if (myExpandMark == null) return;
            // Triangle wave over the highlight period: alpha goes 1 -> 0 -> 1
            float dt = (float) (myHighlightTimer.getCurrentTime() % myHighlightPeriod);
            float base = dt/(float) myHighlightPeriod - 0.5f;
            // With a period of 1500: at time 0, base is -0.5 and alpha is 1; at 375, base is -0.25
            // and alpha is 0.5; at 750, base is 0 and alpha is 0.
            float alpha = Math.abs(base)*2;
            myExpandMark.setAlpha(alpha);
        }
    };

    public ObservableValue onExpandableChange = new ObservableValue();

    /**
     * Passes no content to the container; the text and mark children are created later in doInit.
     */
    public TemperatureIndicator(MomentModel moment) {
        super(null);
        name = "TemperatureIndicator";
        myMomentModel = moment;
    }

    /**
     * Needs doInit to have run and a stage to be present, because updateColor reads the stage's
     * UiManager. invalidate then re-runs the layout for the new text width.
     */
    private void update() {
        String s = WeatherFormatter.formatTemperature(myMomentModel.temperature, false, false);
        myTxt.setText(s);
        updateColor();
        if (myExpandMark != null) {
            myExpandMark.setVisible(myIsExpandable);
        }
        invalidate();
    }

    /**
     * The mark is reset to white, but its alpha follows the scheme only while the hint is hidden,
     * so a scheme change does not cut into a running pulse.
     */
    private void updateColor() {
        UiManager uiManager = getStage().getUiManager();
        int color = uiManager.getColor("color");
        float alpha = uiManager.getFloat("alpha");
        myTxt.setColor(color);
        myTxt.setAlpha(alpha);
        myExpandMark.setColor(0xffffff);
        if (!myIsExpandHintVisible) {
            myExpandMark.setAlpha(alpha);
        }
    }

    /**
     * Disposes of the highlight timer, which setExpandHintVisible creates lazily, so that a
     * disposed indicator no longer receives ticks.
     */
    protected void doDispose() {
        super.doDispose();
        if (myHighlightTimer != null) {
            myHighlightTimer.dispose();
            myHighlightTimer = null;
        }
    }

    @Override
    protected void doInit() {
        TextField text = new TextField(fontStyle);
        addChild(text);
        myTxt = text;

        myExpandMark = new Sprite(CoreContext.getThreadInstance().uiAtlas.getTexture("expand-mark"));
        myExpandMark.setColor(0xffffff);
        myExpandMark.setVisible(false);
        addChild(myExpandMark);
    }

    protected void doLayout() {
        if (getStage() == null) return;
        if (myIsInvalidSkin) {
            updateSkin();
        }
        // The text is centred and floored to whole pixels. For example, a width of 100 and a text
        // width of 37 gives 50 - 18.5 = 31.5, which becomes 31. The mark sits 4*scale in from the
        // left and from the bottom.
        float textX = (float)Math.floor(getWidth()/2.0f - myTxt.getWidth()/2.0f);
        float textY = (float)Math.floor(getHeight()/2.0f - myTxt.getHeight()/2.0f);
        myTxt.setX(textX);
        myTxt.setY(textY);
        float scale = this.getStage().getUiManager().scale;
        myExpandMark.setX((int) (4 * scale));
        myExpandMark.setY((int) ( actualHeight - DisplayUtil.INSTANCE.getHeight(myExpandMark) - 4 * scale));
        DisplayUtil.INSTANCE.setSize(skin, actualWidth, actualHeight);
    }

    @Override
    protected DisplayObject doPickSkin() {
        // When transparent, the transparent skin is returned even if setTransparentSkin was never
        // called, in which case d is null.
        DisplayObject d = myDefaultSkin;
        if (myIsTransparent) d = myTransparentSkin;
        return d;
    }

    /**
     * The subscriptions here mirror the removals in doStageRemoved. The final update shows the
     * current temperature straight away instead of waiting for the next change.
     */
    protected void doStageAdded() {
        super.doStageAdded();
        UiManager uiManager = getStage().getUiManager();
        uiManager.getOnSchemeChange().add(onSchemeChange);
        myMomentModel.onChange.add(onMomentModelChange);
        UnitManager.onChange.add(onUnitSystemChange);
        update();
    }

    protected void doStageRemoved() {
        super.doStageRemoved();
        UiManager uiManager = getStage().getUiManager();
        uiManager.getOnSchemeChange().remove(onSchemeChange);
        myMomentModel.onChange.remove(onMomentModelChange);
        UnitManager.onChange.remove(onUnitSystemChange);
    }

    public TextField getTxt() {
        return myTxt;
    }

    public boolean isExpandable() {
        return myIsExpandable;
    }

    public void setExpandHintVisible(boolean visible) {
        if (myIsExpandHintVisible == visible) return;
        myIsExpandHintVisible = visible;
        // A hidden hint gives the mark back the scheme's alpha.
        if (!visible && getStage() != null) updateColor();
        // The timer is created once and restarted on every real change of the flag, including
        // hiding. While the hint is hidden, each tick returns at its first check.
        if (myHighlightTimer == null) {
            myHighlightTimer = new WatchdogTimer(16L);
            myHighlightTimer.onTick.add(tickHighlight);
        }
        myHighlightTimer.start();
    }

    public void setExpandable(boolean value) {
        // Besides toggling the mark, invalidates the skin and dispatches onExpandableChange with a
        // null value, but only when the value actually changes.
        if (myIsExpandable == value) return;
        myIsExpandable = value;
        if (myExpandMark!= null) myExpandMark.setVisible(value);
        invalidateSkin();
        onExpandableChange.dispatch(null);
    }

    public  void setTransparent(boolean value) {
        if (myIsTransparent == value) return;
        myIsTransparent = value;
        invalidateSkin();
    }

    public void setTransparentSkin(Container skin) {
        if (myTransparentSkin == skin) return;
        myTransparentSkin = skin;
        invalidateSkin();
    }
}
