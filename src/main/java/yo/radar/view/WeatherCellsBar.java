/*
 * A row of square weather icons, one ImageView per WeatherCell, laid out side by side from the
 * start edge and mirrored in RTL. setWeatherCells replaces all children and requests layout.
 * onLayout then places the child at index i for weatherCells.get(i), which works because children
 * are added in list order. Its height is always cellWidth, and its width is whatever the parent
 * offers.
 */
package yo.radar.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import display.DisplayUtils;

import collection.ListUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import weather.WeatherCell;

import debug.DebugFlags;

import yo.app.R;

/**
 * Container for quick weather info icons.
 */
public class WeatherCellsBar extends ViewGroup {

    private List<WeatherCell> weatherCells = Collections.emptyList();

    private int cellHorizontalPadding;
    /**
     * Used for the icon views' layout params when they are created, and for the measured height
     * and cell size in layout; change it before setWeatherCells so both agree.
     */
    private int cellWidth = 48;

    public WeatherCellsBar(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public WeatherCellsBar(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    /**
     * Four copies of one icon stand in for real data while loading or after a weather error.
     */
    public void showPlaceholderCells() {
        List<WeatherCell> placeholderCells = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            WeatherCell cell = new WeatherCell(R.drawable.weather_icons_color_large_01, false);
            placeholderCells.add(cell);
        }
        setWeatherCells(placeholderCells);
    }

    public int getCellHorizontalPadding() {
        return cellHorizontalPadding;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Resources resources = getResources();
        int doubleMargin = resources.getDimensionPixelSize(R.dimen.double_content_margin);
        int viewWidth = r - l;
        boolean rtl = DisplayUtils.isRtl(this);
        int startPos = rtl ? viewWidth : 0;
        // The first cell starts a doubled content margin in from the start edge, which is the
        // right edge in RTL.
        startPos += DisplayUtils.signedSum(rtl, doubleMargin);
        int cellTop = getPaddingTop();

        if (getChildCount() == 0) {
            return;
        }

        if (weatherCells.isEmpty()) {
            return;
        }

        // Half the gap goes on each side of an icon; with integer division, 16 gives 8 per side
        // and an odd 15 gives 7.
        int paddingHorizontal = Math.round(cellHorizontalPadding / 2);

        for (int i = 0; i < weatherCells.size(); i++) {
            View cellView = getChildAt(i);
            // Each step spans cellWidth plus the gap. Example: width 48 and gap 16 give steps 64
            // px apart, each holding a 48 px icon area.
            int endPos = startPos + DisplayUtils.signedSum(rtl, cellWidth, cellHorizontalPadding);
            int left = rtl ? endPos : startPos;
            int right = rtl ? startPos : endPos;
            cellView.layout(left, cellTop, right, cellTop + cellWidth);
            cellView.setPadding(paddingHorizontal, cellView.getPaddingTop(), paddingHorizontal, cellView.getPaddingBottom());
            startPos = endPos;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = cellWidth;
        ListUtils.find(weatherCells, new ListUtils.ListPredicate<WeatherCell>() {
            @Override
            protected boolean test() {
                return !item.isEmpty();
            }
        });
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void setCellHorizontalPadding(int cellHorizontalPadding) {
        this.cellHorizontalPadding = cellHorizontalPadding;
    }

    public void setCellWidth(int cellWidth) {
        this.cellWidth = cellWidth;
    }

    public void setWeatherCells(List<WeatherCell> weatherCells) {
        this.weatherCells = weatherCells;
        removeAllViews();

        // A null or empty list leaves no children, and onLayout then returns early.
        if (weatherCells == null || weatherCells.isEmpty()) {
            return;
        }

        for (int i = 0; i < weatherCells.size(); i++) {

            ImageView imageView = new ImageView(getContext());
            imageView.setColorFilter(Color.WHITE);
            imageView.setLayoutParams(new LayoutParams(cellWidth, cellWidth));
            WeatherCell cell = weatherCells.get(i);
            if (!cell.isEmpty()) {
                imageView.setImageResource(weatherCells.get(i).iconId);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            // Hidden cells use INVISIBLE, so they keep their slot and the icons after them do not
            // shift.
            imageView.setVisibility(cell.visible ? VISIBLE :INVISIBLE);
            if (DebugFlags.weatherCellsDebug) {
                if (cell.highlighted) {
                    imageView.setBackgroundColor(0x5500FF00);
                }
            }
            addView(imageView);
        }
        invalidate();
        requestLayout();
    }
}
