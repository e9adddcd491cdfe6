package layout;

import rs.lib.gl.ui.LayoutContainer;

/**
 * Places the children of a LayoutContainer and sizes it.
 */
public abstract class Layout {
    public abstract void apply(LayoutContainer container);
}
