/*
 * A UI control that draws a state-dependent skin behind an optional content control and sizes
 * itself to that content. Setters record the new skin or content and call invalidate; doLayout
 * then sizes the content, adopts its size, re-picks the skin if it is marked invalid, and
 * stretches the skin across the width plus both paddings. When a HudReadConflict is attached, the
 * default skin is switched into a conflict look whenever the control's bottom passes the conflict
 * boundary, rechecked on conflict changes and world-transform updates.
 */
package rs.lib.gl.ui;

import i18n.Strings;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.display.ResizableSkin;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayUtil;

public class SkinnedContainer extends UiControl {
	protected DisplayObject skin;
	protected DisplayObject myDownSkin;
	protected DisplayObject myDefaultSkin;
	protected DisplayObject myFocusedSkin;
	private UiControl myContent;
	private HudReadConflict myHudReadConflict;
    /**
     * doLayout sets the content's size itself, so resizes during layout are ignored; otherwise
     * each layout would invalidate again.
     */
    private EventListener onContentResize = new EventListener<Event>() {

        @Override
        public void onEvent(Event event) {
            if (myIsInLayout) return;
            invalidate();
        }
    };

	private EventListener onConflictChange = event -> reflectHudConflict();
	
	public float paddingLeft = 0;
	public float paddingRight = 0;
	protected boolean myIsPressed = false;
	public boolean myIsInvalidSkin = false;
	private boolean myIsInLayout = false;

    SkinnedContainer () {
        this(null);
    }

    public SkinnedContainer (UiControl content) {
        if (content != null) {
            setContent(content);
        }
    }
	
	public UiControl getContent () {
		return myContent;
	}

	public DisplayObject getDefaultSkin () {
		return myDefaultSkin;
	}

	public DisplayObject getSkin () {
		// The skin is re-picked lazily, so reading it returns the current state's skin even before
		// layout runs.
		if (myIsInvalidSkin) updateSkin();
		return this.skin;
	}

    @Override
    public void invalidate () {
        super.invalidate();
        UiControl content = getContent();
        // Content is invalidated as well, because its size feeds this control's size in doLayout.
        if (content != null) content.invalidate();
    }

	@Override
	public void invalidateAll () {
		super.invalidateAll();
		invalidateSkin();
	}

    public void invalidateSkin () {
        myIsInvalidSkin = true;
        invalidate();
    }

	public boolean isPressed () {
		return myIsPressed;
	}
	
	public void setContent (UiControl content) {
		if (myContent == content) return;
		if (myContent != null) {
            // The old content is unhooked before removal so its resizes no longer invalidate this
            // container.
            myContent.onResize.remove(onContentResize);
			removeChild(myContent);
		}
		myContent = content;
		if (myContent != null) {
			addChild(myContent);
            myContent.onResize.add(onContentResize);
		}
        invalidate();
	}
	
	public void setDefaultSkin (DisplayObject defaultSkin) {
		if (myDefaultSkin == defaultSkin) return;
		myDefaultSkin = defaultSkin;
		myIsInvalidSkin = true;
        invalidate();
	}
	
	public void setDownSkin (DisplayObject downSkin) {
		myDownSkin = downSkin;
		myIsInvalidSkin = true;
		invalidate();
	}

	public void setFocusedSkin (DisplayObject focusedSkin) {
		myFocusedSkin = focusedSkin;
		myIsInvalidSkin = true;
		invalidate();
	}

	public void setHudReadConflict (HudReadConflict value) {
		HudReadConflict oldConflict = myHudReadConflict;
		if (oldConflict == value) return;
		// The listener on the previous conflict is removed even when the new value is null; with
		// null nothing is recomputed and the default skin keeps its last conflict state.
		if (oldConflict != null) oldConflict.onChange.remove(onConflictChange);
		myHudReadConflict = value;
		if (myHudReadConflict == null) return;
		myHudReadConflict.onChange.add(onConflictChange);
		reflectHudConflict();
	}
	
	public void setPressed (boolean value) {
		if (myIsPressed == value) return;
		myIsPressed = value;
		// The current skin learns the new state at once; invalidateSkin then lets updateSkin swap
		// in the down skin if one applies.
		if (skin instanceof PressableSkin) ((PressableSkin)skin).setPressed(value);
		invalidateSkin();
	}
	
	/**
	 * Focus outranks pressing: pressed and focused with both skins set gives the focused skin;
	 * pressed without a down skin falls back to the default.
	 */
	protected DisplayObject doPickSkin() {
		DisplayObject skin = myDefaultSkin;
		if (myIsPressed && myDownSkin != null) skin = myDownSkin;
		if (_isFocused && myFocusedSkin != null) skin = myFocusedSkin;
		return skin;
	}

	protected void doContentLayout () {
		
	}
	
	protected void updateSkin () {
		myIsInvalidSkin = false;
		DisplayObject oldSkin = this.skin;
		DisplayObject skin = doPickSkin();
		// Picking the same object again is a no-op, so the child list is not disturbed.
		if (oldSkin == skin) return;
		if (oldSkin != null) removeChild(oldSkin);
		this.skin = skin;
		if (skin instanceof PressableSkin) ((PressableSkin)skin).setPressed(this.myIsPressed);
		// Index 0 puts the skin behind the content and any other children.
		if (skin != null) addChildAt(skin, 0);
	}

	@Override
	protected void doLayout() {
		myIsInLayout = true;
		float w = explicitWidth;
		float h = explicitHeight;
		if (myContent != null) {
			// A NaN dimension means no explicit size, and the content keeps its own size on that
			// axis.
			if (!Float.isNaN(w)) myContent.setWidth(w);
			if (!Float.isNaN(h)) myContent.setHeight(h);
			myContent.validate();
			w = myContent.getWidth();
			h = myContent.getHeight();
			setSizeInternal(w, h, false);
		}
		else {
			doContentLayout();
		}
		if (myIsInvalidSkin) updateSkin();
		// In right-to-left mode the skin is shifted left by the full width instead of by the left
		// padding.
		boolean flip = supportsRtl && Strings.isRtl;
		DisplayObject skin = this.skin;
		if (skin != null) {
			skin.setX(flip ? -w : -paddingLeft);
			DisplayUtil.INSTANCE.setSize(this.skin, actualWidth + (paddingLeft + paddingRight), actualHeight);
			if (skin instanceof ResizableSkin) ((ResizableSkin)skin).apply();
		}
		myIsInLayout = false;
	}

	@Override
	protected void updateWorldTransform () {
		super.updateWorldTransform();
		reflectHudConflict();
	}

	private void reflectHudConflict () {
		if (myHudReadConflict == null) return;
		if (!(myDefaultSkin instanceof ConflictSkin)) return;
		ConflictSkin skin = (ConflictSkin)myDefaultSkin;
		// A conflict factor of zero turns the check off for this skin.
		if (skin.getConflictFactor() == 0) return;
		// A boundary of -1 means no conflict; otherwise world transform element 5 plus the height
		// is compared with the boundary.
		skin.setInConflict(myHudReadConflict.getBoundary() != -1 && _worldTransform[5] + getHeight() > myHudReadConflict.getBoundary());
	}

}
