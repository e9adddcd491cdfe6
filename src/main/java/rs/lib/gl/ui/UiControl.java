package rs.lib.gl.ui;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.pixi.SizableObject;
import rs.lib.mp.pixi.Stage;

/**
 * A control of the GL UI. Its size is the explicit one set on it, or what its layout makes it;
 * invalidate() asks the stage to lay it out (doLayout) before the next frame.
 */
public class UiControl extends SizableObject {
    public final Signal<Event> onResize = new Signal<>();
    protected float explicitWidth = Float.NaN;
    protected float explicitHeight = Float.NaN;
    protected float actualWidth;
    protected float actualHeight;
    protected boolean supportsRtl;
    protected boolean _isFocused;
    private boolean invalid = true;

    @Override
    public float getWidth() {
        return actualWidth;
    }

    @Override
    public float getHeight() {
        return actualHeight;
    }

    /**
     * NaN leaves that side to the layout.
     */
    @Override
    public void setSize(float width, float height) {
        explicitWidth = width;
        explicitHeight = height;
        // A NaN side keeps its current size. For example, setSize(NaN, 40) on a 100×20 control
        // gives 100×40.
        setSizeInternal(Float.isNaN(width) ? actualWidth : width, Float.isNaN(height) ? actualHeight : height, true);
    }

    @Override
    public void setWidth(float width) {
        // Keeps the explicit height, which may be NaN, so that side stays with the layout.
        setSize(width, explicitHeight);
    }

    @Override
    public void setHeight(float height) {
        setSize(explicitWidth, height);
    }

    /**
     * Sets the size the control has; invalidate is false when its own layout sets it.
     */
    protected void setSizeInternal(float width, float height, boolean invalidate) {
        // An unchanged size neither invalidates nor dispatches onResize. This stops a layout that
        // sets its own size from looping.
        if (width == actualWidth && height == actualHeight) return;
        actualWidth = width;
        actualHeight = height;
        if (invalidate) invalidate();
        onResize.dispatch(new Event());
    }

    public void setFocused(boolean focused) {
        if (_isFocused == focused) return;
        _isFocused = focused;
        invalidateAll();
    }

    public void invalidate() {
        // The flag is set even off stage. doStageAdded invalidates again to ask the stage once the
        // control is added.
        invalid = true;
        Stage stage = getStage();
        if (stage != null) stage.invalidateLayout();
    }

    public void invalidateAll() {
        invalidate();
    }

    public void validate() {
        // The flag is cleared before doLayout, so a layout that invalidates its control is laid
        // out again later.
        if (!invalid) return;
        invalid = false;
        doLayout();
    }

    protected void doLayout() {
    }

    @Override
    protected void doStageAdded() {
        invalidate();
    }
}
