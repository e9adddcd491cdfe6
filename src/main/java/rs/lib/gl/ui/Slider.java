/*
 * A horizontal slider for a float value between minValue and maxValue, with a grey track, a
 * coloured thumb and an optional text label below. Track and thumb exist only after doStageAdded,
 * so thumb placement, label text and change events are produced only while on stage; off stage
 * setValue just stores the clamped value. A touch jumps the value to the touched point, later
 * moves shift it by the distance dragged from that point, and lifting the touch fires onDragEnd.
 */
package rs.lib.gl.ui;

import font.FontStyle;
import app.logging.AppLog;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.ColorBox;
import rs.lib.mp.pixi.Point;
import rs.lib.mp.pixi.TouchEvent;
import rs.lib.mp.event.ObservableValue;

public class Slider extends UiControl {	
	
	/**
	 * Track height and thumb size are in unscaled units and are multiplied by the UI manager's
	 * scale when created.
	 */
	private static int TRACK_HEIGHT = 4;
	private static int THUMB_SIZE = 8;

	public static int IDLE =  1;
	public static int DRAGGING = 2;
	
	public static abstract class ValueFormatter {
	
		public abstract String format (float value);
	}
	
	private ColorBox track;
	private ColorBox thumb;
	private ValueFormatter formatter;
	private FontStyle labelStyle;
    private TextLabel label;
    
    private EventListener touchListener = new EventListener<Event>() {

		@Override
		public void onEvent(Event e) {
			// When disabled, touches pass through unconsumed; moves are never consumed, only began
			// and end.
			if (!enabled) return;
			TouchEvent event = (TouchEvent)e;
			if (event.isBegan()) {
				event.consumed = true;
				onTouchBegan(event);
			}
			else if (event.isMove()) {
				onTouchMove(event);
			}
			else if (event.isEnd()) {
				event.consumed = true;
				onTouchEnd(event);
			}
		}
    	
    };
    
    public ObservableValue onValueChange = new ObservableValue();
    public ObservableValue onDragEnd = new ObservableValue();
    private Point touchStart;
    private Point touchPoint = new Point();
    /**
     * The value the touch began at before clamping; later moves are measured from it.
     */
    private float dragValue;
    
    private boolean enabled = true;
    private float value = 0;
    private float minValue = 0;
    private float maxValue = 1;
    private String prefix;
    private int dragState = IDLE;
	
	public Slider () {
		setSize(200, 20);
		setInteractive(true);
	}
	
	public float getValue () {
		return this.value;
	}
	
	public void setLabelStyle (FontStyle style) {
		labelStyle = style;
	}
	
	public void setPrefix(String prefix) {
		this.prefix = prefix;
		refreshLabel();
	}
	
	public void updateLabel (String value) {
		if (labelStyle == null) return;
		// The label is created on first use, and only once a label style is set; without one no
		// label is shown.
		if (label == null) addChild(label = new TextLabel(labelStyle));
		label.setText(value);
        invalidate();
	}
	
	public void setMaxValue(float maxValue) {
		this.maxValue = maxValue;
	}
	
	private void updateThumbPosition() {
		// The thumb's left edge sits at the value's fraction of the track: min 0, max 10, value 5
		// on a track at x 0 and 200 wide gives x 100.
		float t = (value - minValue) / (maxValue - minValue);
		thumb.setX(track.getX() + track.getWidth() * t);
		thumb.setY(track.getY() + track.getHeight() / 2 - thumb.getHeight() / 2);
	}
    
    public void setMinValue (float minValue) {
    	this.minValue = minValue;
    }
    
    public void setValue (float value) {
    	// Same value returns before any clamping, label refresh or event.
    	if (this.value == value) return;
    	if (Float.isNaN(value)) {
    		AppLog.error("RsSlider.setValue(), value is Float.NaN");
    		return;
    	}
    	// Out-of-range input is clamped: with min 0 and max 1, 1.5 becomes 1 and -0.2 becomes 0.
    	if (value < minValue) {
    		value = minValue;
    	}
    	if (value > maxValue) {
    		value = maxValue;
    	}
    	this.value = value;
    	if (getStage() == null) return;
		updateThumbPosition();
		refreshLabel();
		onValueChange.dispatch(null);
    }
    
    public void setEnabled (boolean value) {
    	if (enabled == value) return;
    	enabled = value;
    	// Off stage the thumb is coloured when doStageAdded makes it.
    	if (getStage() != null) updateColor();
    	invalidate();
    }
    
    public void setFormatter(ValueFormatter value) {
    	formatter = value;
    	refreshLabel();
    }

	@Override
	protected void doLayout() {
		// Needs the stage for the scale, and the track made in doStageAdded.
		float m = getStage().getUiManager().scale;
		track.setY(8 * m);
		track.setWidth(getWidth());
		updateThumbPosition();
		if (label != null) {
			label.setX(0);
			label.setY(track.getY() + track.getHeight() + 2 * m);
		}
		// Height is the track's bottom plus the label height, or 16 scaled units without a label:
		// scale 2 gives 16 + 8 + 32 = 56.
		float h = track.getY() + track.getHeight();
		h += label != null ? label.getHeight() : 16 * m;
		setHeight(h);
	}
	
	@Override
	public void doStageAdded() {
		super.doStageAdded();
		float m = getStage().getUiManager().scale;
		track = new ColorBox();
		track.setColor(0xeeeeee);
		// The width of 4 is temporary; doLayout stretches the track to the slider's width.
		track.setSize(4, TRACK_HEIGHT * m);
		addChild(track);
		
		thumb = new ColorBox();
		updateColor();
		thumb.setSize(THUMB_SIZE * m, THUMB_SIZE * m);
		addChild(thumb);
		refreshLabel();
		updateThumbPosition();
		
		getOnMotion().add(touchListener);
	}
	
	@Override
	public void doStageRemoved() {
		getOnMotion().remove(touchListener);
		super.doStageRemoved();
	}
	
	private void refreshLabel () {
		// A formatter replaces the plain number string; the prefix, if any, goes in front either
		// way.
		String s = "" + value;
		if (formatter != null) s = formatter.format(value);
		s = (prefix != null ? prefix : "") + s;
		if (getStage() == null) return;
		updateLabel(s);
	}
	
	private void updateColor () {
		thumb.setColor(enabled ? 0x5479af : 0x555555);
	}
	
	private void onTouchBegan(TouchEvent event) {
		dragState = DRAGGING;
		touchStart = new Point(event.getX(), event.getY());
		globalToLocal(touchStart, touchStart);
		// Touching a point sets the value there: track at x 0, 200 wide, min 0, max 10, touch at x
		// 50 gives t 0.25 and value 2.5.
		float t = (touchStart.x - track.getX()) / track.getWidth();
		dragValue = minValue + t * (maxValue - minValue);
		setValue(dragValue);
	}
	
	private void onTouchMove(TouchEvent event) {
		dragTo(event);
	}
	
	private void onTouchEnd(TouchEvent event) {
		// An end without a matching begin fires no drag-end event.
		if (dragState != DRAGGING) return;
		dragState = IDLE;
		onDragEnd.dispatch(null);
	}
	
	private void dragTo(TouchEvent event) {
		touchPoint.x = event.getX();
		touchPoint.y = event.getY();
		globalToLocal(touchPoint, touchPoint);
		// Dragging is relative to the start point: from the 2.5 example above, moving to x 150
		// adds 100 / 200 of the range, giving 7.5.
		float t = (touchPoint.x - touchStart.x) / track.getWidth();
		float v = dragValue + t * (maxValue - minValue);
		setValue(v);
	}
}
