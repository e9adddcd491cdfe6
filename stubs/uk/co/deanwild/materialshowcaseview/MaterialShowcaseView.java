/*
 * Stand-in for the MaterialShowcaseView library (no registry serves it), written from the app's
 * calls, under the names it calls: a mask of one colour over the activity with a clear circle
 * around the target view and the text under it; a touch dismisses it.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {
    private final Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);
    private View target;
    private int maskColor = 0xdd000000;
    private int padding;
    private boolean dismissOnTouch = true;
    private boolean targetTouchable;
    private boolean fadeIn;
    private IShowcaseListener listener;
    private final TextView text;

    MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        text = new TextView(context);
        text.setTextColor(Color.WHITE);
        addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void show(Activity activity) {
        ViewGroup window = (ViewGroup) activity.getWindow().getDecorView();
        window.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added during the window's layout pass, which ends without laying it out: laid out over the window after it.
        if (window.isInLayout()) post(() -> {
            measure(MeasureSpec.makeMeasureSpec(window.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(window.getHeight(), MeasureSpec.EXACTLY));
            layout(0, 0, window.getWidth(), window.getHeight());
        });
        if (fadeIn) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(300);
        }
        if (listener != null) listener.onShowcaseDisplayed(this);
    }

    /**
     * Hides the showcase.
     */
    public void hide() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent == null) return;
        parent.removeView(this);
        if (listener != null) listener.onShowcaseDismissed(this);
    }

    private int[] targetCenter() {
        int[] at = new int[2];
        int[] own = new int[2];
        target.getLocationInWindow(at);
        getLocationInWindow(own);
        return new int[]{at[0] - own[0] + target.getWidth() / 2, at[1] - own[1] + target.getHeight() / 2};
    }

    private int radius() {
        return Math.max(target.getWidth(), target.getHeight()) / 2 + padding;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int[] c = targetCenter();
        text.setX(Math.max(0, Math.min(getWidth() - text.getWidth(), c[0] - text.getWidth() / 2f)));
        text.setY(c[1] + radius());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(maskColor);
        int[] c = targetCenter();
        canvas.drawCircle(c[0], c[1], radius(), clear);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int[] c = targetCenter();
        if (targetTouchable && Math.hypot(event.getX() - c[0], event.getY() - c[1]) < radius()) return false;
        if (dismissOnTouch && event.getAction() == MotionEvent.ACTION_UP) hide();
        return true;
    }

    public static class Builder {
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        /** The target view. */
        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        /** The text. */
        public Builder setContentText(String text) {
            view.text.setText(text);
            return this;
        }

        /** The mask colour. */
        public Builder setMaskColour(int color) {
            view.maskColor = color;
            return this;
        }

        /** Dismissed by a touch. */
        public Builder setDismissOnTouch(boolean value) {
            view.dismissOnTouch = value;
            return this;
        }

        /** The target may be touched through the mask. */
        public Builder setTargetTouchable(boolean value) {
            view.targetTouchable = value;
            return this;
        }

        /** Fades in. */
        public Builder setFadeIn(boolean value) {
            view.fadeIn = value;
            return this;
        }

        /** The padding around the target. */
        public Builder setShapePadding(int padding) {
            view.padding = padding;
            return this;
        }

        public Builder setListener(IShowcaseListener listener) {
            view.listener = listener;
            return this;
        }

        /** Builds the showcase; null without a target. */
        public MaterialShowcaseView build() {
            return view.target == null ? null : view;
        }
    }
}
