/*
 * Displays a TimeLabel for a Moment inside a skinned container, with an optional transparent skin.
 * Its width is recomputed whenever time-format changes arrive while it is on the stage.
 */
package yo.lib.gl.ui;

import kotlin.Unit;

import build.BuildFlags;

import time.TimeFormatterProvider;

import debug.DebugFlags;

import kotlin.jvm.functions.Function0;

import rs.lib.gl.ui.SkinnedContainer;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.time.Moment;

public class TimeIndicator extends SkinnedContainer {
    private boolean myIsTransparent = false;
    private Container myTransparentSkin;

    public TimeIndicator(Moment model) {
        super(new TimeLabel(model));
        name = "timeIndicator";
    }

    private void updateSize() {
        // Width is 100 times the UI scale, plus 20*scale for a 12-hour clock, then times 1.5 when
        // the build is not compact. For example, scale 2, 12-hour and not compact gives 200 + 40 =
        // 240, then 360. Height is passed as NaN.
        float w = 100;
        float scale = getStage().getUiManager().scale;

        w = w * scale;

        boolean is24 = TimeFormatterProvider.get().is24Hour();
        if (!is24) w += scale * 20;

        if (!BuildFlags.compact) {
            w *= 1.5;
        }

        setSize((int) w, Float.NaN);
    }

    protected DisplayObject doPickSkin() {
        DisplayObject d = myDefaultSkin;
        if (myIsTransparent) d = myTransparentSkin;
        return d;
    }

    private EventListener onTimeFormatChange =  e-> {
       // Posts updateSize to the thread controller instead of calling it inside the format-change
       // callback.
       getThreadController().post(new Function0<Unit>() {
           @Override
           public Unit invoke() {
               updateSize();
               return null;
           }
       });
    };

    protected void doStageAdded() {
        super.doStageAdded();

        // A format change resizes the indicator while it is on the stage.
        TimeFormatterProvider.onChange.add(onTimeFormatChange);

        updateSize();
    }

    protected void doStageRemoved() {
        // Unsubscribes before the superclass leaves the stage, because updateSize reads
        // getStage().
        TimeFormatterProvider.onChange.remove(onTimeFormatChange);
        super.doStageRemoved();
    }

    public TimeLabel getTimeLabel() {
        // The cast holds because the constructor always passes a TimeLabel as the content.
        return (TimeLabel) getContent();
    }

    public void setTransparent(boolean value) {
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
