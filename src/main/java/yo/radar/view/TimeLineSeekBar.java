/*
 * A timeline control for radar frames: it shows a seek bar over a list of weather time slots, with
 * time labels above it and a row of weather icons below it. setValues hands the slots to the seek
 * bar and flags a rebuild. The next onLayout then calls buildLabels, which places fixed labels at
 * the start, at the current slot and at the end, fills the gaps with rounded intermediate times
 * and draws them through rebuildLabelViews. Progress changes add a label for the selected slot,
 * hide any label it overlaps and are forwarded to the ProgressListener. setState switches which of
 * the loading, retry and content views are shown.
 */
package yo.radar.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import display.DisplayUtils;

import i18n.Strings;

import text.TextMetrics;

import text.TextMetricsBuilder;

import collection.ListUtils;

import app.logging.AppLog;

import time.TimeFormatter;
import time.TimeFormatterProvider;
import time.TimeUtils;

import weather.WeatherTimeSlot;

import debug.DebugFlags;

import ui.ProgressStyler;
import ui.ViewUtils;

import util.Preconditions;

import rs.lib.mp.event.Signal;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import yo.app.R;

public class TimeLineSeekBar extends FrameLayout implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    private static final String TAG = "YoRadar::TimeLineSeekBar";
    private SeekBarWithLabel seekBar;
    private ProgressBar progressBar;
    private Button retryButton;
    /**
     * Fired with a null payload when the main retry button is tapped in the ERROR state; its
     * listeners are dropped when the view is detached.
     */
    public Signal<Object> retryEvent = new Signal<>();
    private ViewGroup timeLine;
    private ProgressListener progressListener;
    private TextView measureTextView;
    private TextView dayMeasureTextView;
    private WeatherCellsBar weatherCellsBar;
    private ProgressBar weatherProgressBar;
    private Button weatherRetryButton;
    public Signal<Object> weatherRetryEvent = new Signal<>();
    /**
     * Extra label for the selected slot, drawn first; it is null when progress sits on the first,
     * last or current slot, because those already have fixed labels.
     */
    private LabelEntry selectedLabel;
    /**
     * Parallel to labels: cells.get(i) is the on-screen span of labels.get(i), and
     * rebuildLabelViews relies on both lists having the same order.
     */
    private List<CellPosition> cells;
    private List<LabelEntry> labels;
    private List<WeatherTimeSlot> values;
    /**
     * 1 rounds intermediate label times to the nearest hour; any other value moves them up to the
     * next half-hour mark.
     */
    private int roundingMode = 1;
    /**
     * Index in values of the slot whose current flag is set; it anchors the middle fixed label.
     */
    private int middleIndex;
    /**
     * Offset passed to TimeUtils.applyTimeZone before times are formatted; set it before setValues
     * so the first label build uses it.
     */
    private float timeZone;
    /**
     * Set by setValues and cleared by onLayout once the labels are built, so each new value list
     * triggers one rebuild.
     */
    private boolean layoutPending;
    private LoadState state;

    public enum LoadState {
        LOADING,
        ERROR,
        LOADING_WEATHER,
        ERROR_LOADING_WEATHER,
        LOADED
    }

    /**
     * In 12-hour mode, a time on a whole hour is shown with the hour-only format. All other times,
     * and every time in 24-hour mode, use the full time format without extras.
     */
    public static final String formatTime(long timeMs) {
        TimeFormatter timeFormatter = TimeFormatterProvider.get();
        boolean fullHour = false;
        if (!timeFormatter.is24Hour() && TimeUtils.getMinute(timeMs) == 0) {
            fullHour = true;
        }

        if (fullHour) {
            return timeFormatter.formatHour(timeMs);
        } else {
            return timeFormatter.formatTime(timeMs, false, false);
        }
    }

    public TimeLineSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_time_line_seekbar, this, true);

        retryButton = findViewById(R.id.retry);
        retryButton.setText(Strings.get("Retry"));
        retryButton.setOnClickListener(v -> onRetryClick(v));

        progressBar = findViewById(R.id.progress_bar);
        ProgressStyler.setColor(progressBar, R.color.radar_progress_color);

        seekBar = findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(this);

        timeLine = findViewById(R.id.time_line);
        // invisible placeholder label
        TextView measureView = (TextView) inflater.inflate(R.layout.view_time_line_item, this, false);
        measureView.setText("00:00");
        measureView.setVisibility(View.INVISIBLE);
        // INVISIBLE still takes space, so the time line has a label's height before real labels
        // exist; the first rebuildLabelViews removes this view.
        timeLine.addView(measureView);

        weatherCellsBar = findViewById(R.id.icons);
        // Gives the icon row the same side insets as the seek bar, so icons line up with the seek
        // bar's axis.
        weatherCellsBar.setPadding(seekBar.getPaddingLeft(), 0, seekBar.getPaddingRight(), 0);

        weatherProgressBar = findViewById(R.id.weather_progress_bar);
        ProgressStyler.setColor(weatherProgressBar, R.color.radar_progress_color);
        weatherProgressBar.setVisibility(View.GONE);

        weatherRetryButton = findViewById(R.id.weather_retry);
        weatherRetryButton.setText(Strings.get("Retry"));
        weatherRetryButton.setOnClickListener(v -> onWeatherRetryClick(v));

        // These two views are never attached; layoutCell fills and measures them to find label
        // widths without inflating a view per label.
        measureTextView = (TextView) inflater.inflate(R.layout.view_time_line_item, this, false);
        dayMeasureTextView = (TextView) inflater.inflate(R.layout.view_time_line_day_item, this, false);

        // Starts with the spinner and placeholder icons shown until the owner reports data.
        setState(LoadState.LOADING);
    }

    /**
     * Rebuilds every label view from cells and labels. The selected label goes in first, and any
     * fixed or intermediate label that overlaps it is skipped, so the selected time is never
     * covered. With no cells, the time line is left empty.
     */
    private void rebuildLabelViews() {
        timeLine.removeAllViews();

        if (cells == null || cells.isEmpty()) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        CellPosition selectedCell = null;

        if (selectedLabel != null) {
            selectedCell = layoutCell(selectedLabel);
            TextView textView = (TextView) inflater.inflate(R.layout.view_time_line_item, this, false);
            textView.setText(selectedLabel.text);
            ViewCompat.setX(textView, selectedCell.left);
            if (DebugFlags.timeLineDebug) {

                textView.setBackgroundColor(0x55FF0000);
            }
            timeLine.addView(textView);
        }

        Resources resources = getContext().getResources();
        int labelSpacing = resources.getDimensionPixelSize(R.dimen.base_content_margin);

        // overlaps pads each side by labelSpacing, so labels closer together than that margin
        // count as overlapping.
        for (int i = 0; i < cells.size(); i++) {
            CellPosition cell = cells.get(i);
            if (selectedCell != null) {
                if (overlaps(selectedCell, cell, labelSpacing)) {
                    continue;
                }
            }
            TextView textView = (TextView) inflater.inflate(cell.layoutRes, this, false);
            textView.setText(labels.get(i).text);
            // The tag holds the label index for onClick; the progress itself is recomputed from
            // the view's position.
            textView.setTag(i);
            textView.setOnClickListener(this);
            ViewCompat.setX(textView, cell.left);
            timeLine.addView(textView);
        }
    }

    private void onRetryClick(View v) {
        Preconditions.check(state == LoadState.ERROR, "Invalid state");
        // Disabled until the next setState call enables it again, so repeated taps do not dispatch
        // several retries.
        retryButton.setEnabled(false);
        retryEvent.dispatch(null);
    }

    private void onWeatherRetryClick(View v) {
        Preconditions.check(state == LoadState.ERROR_LOADING_WEATHER, "Invalid state");
        weatherRetryButton.setEnabled(false);
        weatherRetryEvent.dispatch(null);
    }

    private void applyProgress(int progress) {
        seekBar.setProgress(progress);
    }

    /**
     * Builds the label list from values, which must be non-empty and include a slot flagged
     * current. It places three fixed labels, then fills each of the two gaps with as many
     * intermediate labels as fit one label width plus spacing apart, and lays out a cell for each
     * label.
     */
    private void buildLabels() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView view = (TextView) inflater.inflate(R.layout.view_seekbar_label, this, false);

        Resources resources = getContext().getResources();
        int labelSpacing = resources.getDimensionPixelSize(R.dimen.base_content_margin);

        List<LabelEntry> labelEntries = new ArrayList<>();
        List<CellPosition> cellPositions = new ArrayList<>();

        WeatherTimeSlot startValue = values.get(0);
        // The first slot always sits at position 0, the left end of the axis in LTR.
        labelEntries.add(0, new LabelEntry(0, startValue.label, startValue, TimeUtils.applyTimeZone(startValue.time, timeZone)));

        middleIndex = ListUtils.indexOf(values, new ListUtils.ListPredicate<WeatherTimeSlot>() {
            @Override
            protected boolean test() {
                return item.current;
            }
        });

        WeatherTimeSlot middleValue = values.get(middleIndex);
        WeatherTimeSlot endValue = values.get(values.size() - 1);
        // The middle label uses the current slot's own position, while the end label is pinned to
        // position 1.
        labelEntries.add(1, new LabelEntry(middleValue.position, middleValue.label, middleValue, TimeUtils.applyTimeZone(middleValue.time, timeZone)));
        labelEntries.add(2, new LabelEntry(1, endValue.label, endValue, TimeUtils.applyTimeZone(endValue.time, timeZone)));

        LabelEntry startLabel = labelEntries.get(0);
        LabelEntry middleLabel = labelEntries.get(1);
        LabelEntry endLabel = labelEntries.get(2);

        labels = labelEntries;

        // A wide sample text gives a label width that every formatted time is expected to fit, so
        // the count of labels per gap is conservative.
        measureTextView.setText("99:99 AM");
        measureTextView.measure(0, 0);
        int labelWidth = measureTextView.getMeasuredWidth();

        int minimalLabelDistance = labelSpacing + labelWidth;

        CellPosition startPos = layoutCell(startLabel);
        CellPosition middlePos = layoutCell(middleLabel);

        // Example: if the start label ends at 80 px and the middle label begins at 400 px, with a
        // 60 px label width and 16 px spacing, the distance is 320 and 320 / 76 gives 4
        // intermediate labels.
        int distance = Math.round(Math.abs(middlePos.left - startPos.right));
        int slotCapacity = distance / minimalLabelDistance;

        if (slotCapacity > 0) {
            addIntermediateLabels(labelEntries, slotCapacity, startLabel, middleLabel);
        }

        // The middle label's span is measured again because measuring reuses the shared measure
        // views; the second gap is then filled the same way as the first.
        middlePos = layoutCell(middleLabel);
        CellPosition endPos = layoutCell(endLabel);

        distance = Math.round(Math.abs(endPos.left - middlePos.right));
        slotCapacity = distance / minimalLabelDistance;

        if (slotCapacity > 0) {
            addIntermediateLabels(labelEntries, slotCapacity, middleLabel, endLabel);
        }

        cellPositions.clear();

        // Cells are computed after all labels are inserted, so cells and labels share one order
        // for rebuildLabelViews.
        for (LabelEntry label : labelEntries) {
            CellPosition cell = layoutCell(label);
            cellPositions.add(cell);
        }

        cells = cellPositions;

        ListUtils.indexOf(labels, new ListUtils.ListPredicate<LabelEntry>() {
            @Override
            protected boolean test() {
                return item.slot != null &&
                       item.slot.current;
            }
        });

        rebuildLabelViews();
    }

    /**
     * Inserts count labels evenly between two labels, just before endLabel, so the list stays in
     * position order. Each position is turned into a time through the seek bar, rounded by
     * roundingMode, shifted by timeZone and formatted.
     */
    private void addIntermediateLabels(List<LabelEntry> labels, int count, LabelEntry startLabel, LabelEntry endLabel) {
        float startPos = startLabel.slot.position;
        // Example: start position 0, end position 0.5 and count 3 give a spacing of 0.125 and
        // positions 0.125, 0.25 and 0.375.
        float spacing = (endLabel.slot.position - startPos) / (count + 1);
        float pos;
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        for (int i = 1; i <= count; i++) {
            pos = startPos + i * spacing;
            long time = seekBar.getTimeForPosition(pos);
            long normalizedTime;
            // The minutes are cleared in UTC, and a minute above 30 adds an hour: 10:40 becomes
            // 11:00, while 10:30 and 10:20 become 10:00. The label keeps its unrounded position.
            if (roundingMode == 1) {
                calendar.setTimeInMillis(time);
                int minute = calendar.get(Calendar.MINUTE);
                calendar.set(Calendar.MINUTE, 0);
                if (minute > 30) {
                    calendar.add(Calendar.HOUR, 1);
                }
                long timeMs = calendar.getTimeInMillis();
                normalizedTime = TimeUtils.applyTimeZone(timeMs, timeZone);
            } else {
                // The time is moved up to :30 or to the next full hour, for example 10:10 to 10:30
                // and 10:45 to 11:00, and the position is recomputed so the label sits at the
                // rounded time.
                int minutesDelta = TimeUtils.getMinute(time);
                if (minutesDelta > 0 && minutesDelta < 30) {
                    time += TimeUnit.MINUTES.toMillis(30 - minutesDelta);
                    pos = seekBar.getPositionForTime(time);
                } else if (minutesDelta > 30 && minutesDelta < 60) {
                    time += TimeUnit.MINUTES.toMillis(60 - minutesDelta);
                    pos = seekBar.getPositionForTime(time);
                }
                normalizedTime = TimeUtils.applyTimeZone(time, timeZone);
            }
            String labelText = formatTime(normalizedTime);
            labels.add(labels.indexOf(endLabel), new LabelEntry(pos, labelText, normalizedTime));
        }
    }

    /**
     * Measures the label's text with the matching measure view and centers it on its axis point:
     * startX plus position times axisWidth, minus half the label width, combined through
     * DisplayUtils.signedSum with the layout direction.
     */
    private CellPosition layoutCell(LabelEntry labelEntry) {
        TextView view = measureTextView;
        if (labelEntry.day) {
            view = dayMeasureTextView;
        }
        view.setText(labelEntry.text);
        view.measure(0, 0);
        int labelWidth = view.getMeasuredWidth();
        int labelWidthHalf = labelWidth / 2;
        int startX = seekBar.getAxisStart();
        int axisWidth = seekBar.getAxisWidth();
        int labelPos;

        // Positions 0 and 1 take exact branches that use startX or startX plus axisWidth directly,
        // with no float rounding.
        if (labelEntry.position == 0) {
            labelPos = DisplayUtils.signedSum(DisplayUtils.isRtl(this), startX, -labelWidthHalf);
        } else if (labelEntry.position == 1) {
            labelPos = DisplayUtils.signedSum(DisplayUtils.isRtl(this), startX, axisWidth, -labelWidthHalf);
        } else {
            // Example: position 0.25 on an axis 400 px wide gives a delta of 100 px from startX.
            int delta = Math.round(labelEntry.position * axisWidth);
            labelPos = DisplayUtils.signedSum(DisplayUtils.isRtl(this), startX, delta, -labelWidthHalf);
        }

        CellPosition cell = new CellPosition();
        cell.left = labelPos;
        // The right edge is derived from the left edge and the label width by DisplayUtils.endOf
        // with the layout direction.
        cell.right = DisplayUtils.endOf(DisplayUtils.isRtl(this), Math.abs(cell.left), labelWidth);

        if (labelEntry.day) {
            cell.layoutRes = R.layout.view_time_line_day_item;
        }
        else {
            cell.layoutRes = R.layout.view_time_line_item;
        }

        return  cell;
    }

    /**
     * Two spans count as overlapping unless a gap wider than padding separates them. Example
     * (LTR): a spans 100 to 160, b spans 170 to 230, padding 16; 176 is not below 170, so they
     * overlap.
     */
    private boolean overlaps(CellPosition a, CellPosition b, int padding) {
        boolean rtl = DisplayUtils.isRtl(this);
        if (rtl) {
            if (a.left + padding < b.right || a.right - padding > b.left) return false;
        } else {
            if (a.right + padding < b.left || a.left - padding > b.right) return false;
        }
        return true;
    }

    /**
     * Maps a raw screen touch X to a seek bar progress. Touches before or past the bar are clamped
     * to its ends, with the ends swapped in RTL. The listener is then told, as a user change,
     * about the new progress.
     */
    public void seekToTouch(MotionEvent event) {
        // get absolute coordinate layout location of the bar
        int[] loc = new int[2];
        seekBar.getSeekBar().getLocationOnScreen(loc);

        int barPadding = seekBar.getSeekBar().getPaddingLeft();
        int minPos = loc[0] + barPadding;
        int maxPos = loc[0] + seekBar.getAxisWidth();
        int progressPx;
        float rawX = event.getRawX();
        if (rawX <= minPos) {
            if (DisplayUtils.isRtl(this)) {
                progressPx = seekBar.getAxisWidth();
            } else {
                progressPx = 0;
            }
        } else if (event.getRawX() >= maxPos) {
            if (!DisplayUtils.isRtl(this)) {
                progressPx = seekBar.getAxisWidth();
            } else {
                progressPx = 0;
            }
        } else {
            // In RTL, the bar's right edge becomes the origin, so the offset comes out negative
            // and is made positive by Math.abs below. Example: a bar at x 100 and 500 px wide,
            // with a touch at 450, gives an offset of -150, meaning 150 px from the right edge.
            if (DisplayUtils.isRtl(this)) {
                loc[0] += seekBar.getSeekBar().getWidth();
            }

            progressPx = Math.round(event.getRawX()) - loc[0];
        }

        int progress = seekBar.getProgressForPosition(Math.abs(progressPx));

        seekBar.setProgress(progress);

        if (progressListener != null) {
            progressListener.onProgressChanged(seekBar.getSeekBar(), progress, true);
        }
    }

    public SeekBarWithLabel getSeekBarWithLabel() {
        return seekBar;
    }

    public float getTimeZone() {
        return timeZone;
    }

    public WeatherCellsBar getWeatherCellsBar() {
        return weatherCellsBar;
    }

    /**
     * Uses the button's visible rectangle in screen coordinates, so it can be compared with the
     * event's raw X and Y.
     */
    public boolean isTouchOnWeatherRetry(MotionEvent event) {
        if (!ViewUtils.isVisible(weatherRetryButton)) return false;

        Rect rect = new Rect();
        if (!weatherRetryButton.getGlobalVisibleRect(rect)) return false;

        return rect.contains((int) event.getRawX(), (int) event.getRawY());
    }

    @Override
    public void onClick(View v) {

        if (v instanceof TextView) {
            Integer index = (Integer) v.getTag();
            // Uses the label's horizontal center, so a tap picks the progress under the middle of
            // the label, not under the finger.
            int pos = (int) ViewCompat.getX(v) + v.getWidth() / 2;
            int progress = seekBar.getProgressForPosition(pos);
            AppLog.info(TAG, "onClick: picked progress %d for timeline position %d", progress, index.intValue());

            seekBar.setProgress(progress);

            // Reporting both a change and a stop of tracking makes the tap look to the listener
            // like a finished drag.
            if (progressListener != null) {
                progressListener.onProgressChanged(seekBar.getSeekBar(), progress, true);
                progressListener.onStopTrackingTouch(seekBar.getSeekBar());
            }
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops every subscriber of both signals when the view leaves the window.
        retryEvent.removeAll();
        weatherRetryEvent.removeAll();

        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        super.onLayout(changed, left, top, right, bottom);

        // Labels are built here, not in setValues, because layoutCell needs the seek bar's
        // measured axis start and width.
        if (!layoutPending && timeLine.getChildCount() == 0) {
            // not dirty, no views -> not layouted yet
            return;
        }

        if (layoutPending) {
            buildLabels();
            layoutPending = false;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        updateSelectedLabel(progress);

        if (progressListener != null) {
            progressListener.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    /**
     * Values must be set before any progress change, because progress is used as an index into
     * values. Example: with 25 slots, progress 6 gives a label at position 6 / 24 = 0.25.
     */
    private void updateSelectedLabel(int progress) {

        boolean notFirst = progress != 0;
        boolean notLast = progress != values.size() - 1;
        boolean notMiddle = progress != middleIndex;
        if (notFirst && notLast && notMiddle) {
            WeatherTimeSlot slot = values.get(progress);
            float progressPos = (float) progress / (values.size() - 1);
            selectedLabel = new LabelEntry(progressPos, seekBar.getLabelForProgress(), slot, TimeUtils.applyTimeZone(slot.time, timeZone));
        } else {
            selectedLabel = null;
        }
        rebuildLabelViews();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        AppLog.info(TAG, "onStartTrackingTouch: progress=%d", seekBar.getProgress());
        if (progressListener != null) {
            progressListener.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        AppLog.info(TAG, "onStopTrackingTouch: progress=%d", seekBar.getProgress());
        if (progressListener != null) {
            progressListener.onStopTrackingTouch(seekBar);
        }
    }

    public void resetSeekBarState() {
        seekBar.reset();
    }

    public void refreshSeekBarState() {
        seekBar.refresh();
    }

    public void setMax(int maxProgress) {
        seekBar.setMax(maxProgress);
    }

    /**
     * Negative progress is rejected at once. The valid value is posted to the seek bar so it is
     * applied on a later pass of the UI thread, after calls such as setValues and setMax that are
     * already running.
     */
    public void setProgress(int progress) {
        if (progress < 0) {
            throw new RuntimeException("Invalid progress value " + progress);
        }

        seekBar.post(() -> applyProgress(progress));
    }

    public void setProgressChangeListener(ProgressListener listener) {
        progressListener = listener;
    }

    public void setRoundingMode(int roundingMode) {
        this.roundingMode = roundingMode;

    }

    /**
     * Every view is first hidden and both retry buttons are re-enabled, then only the views for
     * the new state are shown. LOADING shows the spinner and placeholder icons, and ERROR shows
     * only the main retry button. All other states show the seek bar and time line, with icons
     * only in LOADED.
     */
    public void setState(LoadState state) {
        AppLog.info(TAG, "setState: %s", state);
        progressBar.setVisibility(View.INVISIBLE);
        seekBar.setVisibility(View.INVISIBLE);
        timeLine.setVisibility(View.INVISIBLE);
        weatherCellsBar.setVisibility(View.INVISIBLE);
        weatherProgressBar.setVisibility(View.GONE);
        retryButton.setEnabled(true);
        retryButton.setVisibility(View.GONE);
        weatherRetryButton.setEnabled(true);
        weatherRetryButton.setVisibility(View.GONE);


        switch (state) {
            case LOADING: {
                progressBar.setVisibility(VISIBLE);
                weatherCellsBar.showPlaceholderCells();
                break;
            }
            case ERROR: {
                retryButton.setVisibility(View.VISIBLE);
                break;
            }
            default: {
                progressBar.setVisibility(View.GONE);
                seekBar.setVisibility(View.VISIBLE);
                timeLine.setVisibility(View.VISIBLE);
                ViewUtils.setVisibleOrInvisible(weatherCellsBar, state == LoadState.LOADED);

                if (state == LoadState.ERROR_LOADING_WEATHER) {
                    TextMetricsBuilder metricsBuilder = new TextMetricsBuilder(getContext());
                    // The retry button is made as tall as the icon row, and its text is fitted to
                    // a third of that height; this reads the row's current height, so it depends
                    // on the view having been laid out.
                    TextMetrics metrics = metricsBuilder.fit(0, weatherCellsBar.getHeight() / 3, weatherRetryButton.getText().toString(), 0);
                    ViewGroup.LayoutParams layoutParams = weatherRetryButton.getLayoutParams();
                    layoutParams.height = weatherCellsBar.getHeight();
                    weatherRetryButton.setLayoutParams(layoutParams);
                    weatherRetryButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, metrics.textSize);
                    weatherRetryButton.setIncludeFontPadding(false);
                }
                if (state != LoadState.LOADED) {
                    weatherCellsBar.showPlaceholderCells();
                }
                ViewUtils.setVisibleOrGone(weatherRetryButton, state == LoadState.ERROR_LOADING_WEATHER);
                ViewUtils.setVisibleOrGone(weatherProgressBar, state == LoadState.LOADING_WEATHER);
                break;
            }
        }

        // Stored last, so the retry click checks see the state whose views are now shown.
        this.state = state;
    }

    public void setTimeZone(float timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * Only flags a rebuild; the labels appear after the layout pass that requestLayout schedules.
     */
    public void setValues(List<WeatherTimeSlot> values) {
        seekBar.setValues(values);
        this.values = values;
        layoutPending = true;
        requestLayout();
    }

    /**
     * Receives the seek bar events that this view forwards, as well as the changes that come from
     * screen touches and label taps.
     */
    public interface ProgressListener {
        void onStartTrackingTouch(SeekBar seekBar);
        void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);
        void onStopTrackingTouch(SeekBar seekBar);
    }

    /**
     * Pixel span of a label on the time line, together with the layout used to inflate it.
     */
    private static class CellPosition {
        public float left;
        public float right;
        public int layoutRes;
    }

    private static class LabelEntry {

        /**
         * A fraction of the axis width from 0 to 1, measured from the axis start.
         */
        public float position;
        public String text;
        public boolean day;
        public WeatherTimeSlot slot;

        public LabelEntry(float position, String text, long time) {
            this(position, text, null, time);
        }

        public LabelEntry(float position, String text, WeatherTimeSlot slot, long time) {
            this.position = position;
            this.text = text;
            this.slot = slot;
        }
    }
}
