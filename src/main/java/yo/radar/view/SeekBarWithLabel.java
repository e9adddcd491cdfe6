package yo.radar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import java.util.Collections;
import java.util.List;

import weather.WeatherTimeSlot;

/**
 * The timeline's seek bar: one progress step for each time slot. Positions in pixels are counted
 * from the seek bar's left edge; the time line above it starts at the same x.
 */
public class SeekBarWithLabel extends FrameLayout {
    private final SeekBar seekBar;
    private List<WeatherTimeSlot> values = Collections.emptyList();

    public SeekBarWithLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        seekBar = new SeekBar(context);
        addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        seekBar.setOnSeekBarChangeListener(listener);
    }

    public int getAxisStart() {
        // The seek bar's left within this frame plus its padding, where the first slot sits.
        return seekBar.getLeft() + seekBar.getPaddingLeft();
    }

    public int getAxisWidth() {
        // Returns 0 or less before layout.
        return seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
    }

    /**
     * The time at a position from 0 (the first slot) to 1 (the last).
     */
    public long getTimeForPosition(float position) {
        long start = values.get(0).time;
        // Linear between the first and last slot's times: 12:00 to 19:00 at 0.5 gives 15:30. Needs
        // at least one value.
        return start + Math.round(position * (values.get(values.size() - 1).time - start));
    }

    public float getPositionForTime(long time) {
        long start = values.get(0).time;
        // The inverse of getTimeForPosition: 15:30 between 12:00 and 19:00 gives 0.5.
        return (time - start) / (float) (values.get(values.size() - 1).time - start);
    }

    /**
     * The progress nearest to the pixel position, kept within the bar.
     */
    public int getProgressForPosition(int position) {
        int axisWidth = getAxisWidth();
        // Before layout there is no axis to divide by.
        if (axisWidth <= 0) return 0;
        // Padding 20, axis width 700, max 7, position 370: 350 * 7 / 700 = 3.5, rounded to 4.
        int progress = Math.round((position - seekBar.getPaddingLeft()) * (float) seekBar.getMax() / axisWidth);
        return Math.max(0, Math.min(seekBar.getMax(), progress));
    }

    public void setProgress(int progress) {
        seekBar.setProgress(progress);
    }

    public void setMax(int max) {
        seekBar.setMax(max);
    }

    public String getLabelForProgress() {
        // The values are indexed by progress, so the list needs more items than the seek bar's
        // max.
        return values.get(seekBar.getProgress()).label;
    }

    public void reset() {
        seekBar.setProgress(0);
    }

    public void refresh() {
        seekBar.invalidate();
    }

    public void setValues(List<WeatherTimeSlot> values) {
        // Holds the caller's list itself.
        this.values = values;
    }
}
