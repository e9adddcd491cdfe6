/*
 * Lays the visible children of a container out in one row. A first pass validates UI controls and
 * finds the tallest height; a second pass sets each child's x, and its y from the alignment within
 * that height. Children that aren't SizableObject count as zero wide and zero tall.
 */
package layout;

import rs.lib.gl.ui.LayoutContainer;
import rs.lib.gl.ui.UiControl;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.SizableObject;

/**
 * Puts the visible children in a row, spacing apart. Align places them vertically: 1 top,
 * 2 middle, 3 bottom.
 */
public class HorizontalLayout extends Layout {
    private float spacing;
    private int align = 1;

    public void setSpacing(float spacing) {
        this.spacing = spacing;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    @Override
    public void apply(LayoutContainer container) {
        float x = 0;
        float height = 0;
        for (DisplayObject child : container.getChildren()) {
            if (!child.isVisible()) continue;
            // Validated before measuring, so the height read next is current.
            if (child instanceof UiControl) ((UiControl) child).validate();
            height = Math.max(height, heightOf(child));
        }
        for (DisplayObject child : container.getChildren()) {
            if (!child.isVisible()) continue;
            child.setX(x);
            float free = height - heightOf(child);
            // Example: a row 30 high and a child 10 high give y 10 for middle and 20 for bottom.
            child.setY(align == 2 ? free / 2 : align == 3 ? free : 0);
            x += widthOf(child) + spacing;
        }
        // Spacing follows every child, so the last one is taken off. Example: widths 10 and 20
        // with spacing 5 end at x 40 and give width 35; with no visible children the width is 0.
        container.setLayoutSize(Math.max(0, x - spacing), height);
    }

    private static float widthOf(DisplayObject child) {
        return child instanceof SizableObject ? ((SizableObject) child).getWidth() : 0;
    }

    private static float heightOf(DisplayObject child) {
        return child instanceof SizableObject ? ((SizableObject) child).getHeight() : 0;
    }
}
