package rs.lib.gl.ui;

import layout.Layout;

/**
 * A control whose children are placed by its layout, which also gives it its size.
 */
public class LayoutContainer extends UiControl {
    protected Layout layout;

    public LayoutContainer(Layout layout) {
        this.layout = layout;
    }

    @Override
    protected void doLayout() {
        layout.apply(this);
    }

    /**
     * For the layout: the size that its children make.
     */
    public void setLayoutSize(float width, float height) {
        // No invalidate, because the layout is already running and would only be asked for again.
        setSizeInternal(width, height, false);
    }
}
