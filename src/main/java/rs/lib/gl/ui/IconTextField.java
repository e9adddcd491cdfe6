/*
 * A horizontal row holding an optional icon followed by a text label; changing the text re-lays
 * the row out, and setSpacing works because the constructor always installs a HorizontalLayout.
 */
package rs.lib.gl.ui;

import layout.HorizontalLayout;
import rs.lib.mp.pixi.SizableObject;
import util.Preconditions;

public class IconTextField extends LayoutContainer {
	private TextLabel txt;
	
	public IconTextField (TextLabel txt) {
		this(null, txt);
	}
	
	public void setSpacing(float spacing) {
		((HorizontalLayout)layout).setSpacing(spacing);
	}

	public void setText (String text) {
		// Unchanged text returns early, so no relayout is requested.
		if (Preconditions.areEqual(this.txt.getText(), text)) return;
		this.txt.setText(text);
        invalidate();
	}

	public TextLabel getTxt () {
		return this.txt;
	}

	public IconTextField (SizableObject icon, TextLabel txt) {
		super(new HorizontalLayout());
		HorizontalLayout hbox = (HorizontalLayout)layout;
		hbox.setAlign(2);
		if (icon != null) addChild(icon);
		addChild(txt);
		this.txt = txt;
	}
	
}
