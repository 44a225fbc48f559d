/** Replacement for the RangeSeekBar library's RangeSeekBar, written from its callers in this app. */
package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that pick a range of values between min and max, at least minInterval
 * apart. Dragging a thumb reports the new range to the listener.
 */
public class RangeSeekBar extends View {
    private final SeekBar leftSB = new SeekBar(this);
    private final SeekBar rightSB = new SeekBar(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Thumb radius in px; the thumbs' centres run from radius to width - radius. */
    private final float radius;
    private float min = 0, max = 100, minInterval = 0, left = 0, right = 100;
    private OnRangeChangedListener callback;
    private SeekBar touched;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 10 * density;
        paint.setTextSize(12 * density);
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        callback = listener;
    }

    public SeekBar getLeftSeekBar() {
        return leftSB;
    }

    public SeekBar getRightSeekBar() {
        return rightSB;
    }

    /**
     * Any values are accepted here, and max equal to min leaves toX dividing by zero. The
     * RangeSeekBar library instead throws IllegalArgumentException when max is not greater than
     * min.
     */
    public void setRange(float min, float max, float minInterval) {
        this.min = min;
        this.max = max;
        this.minInterval = minInterval;
        left = Math.max(min, Math.min(left, max));
        right = Math.max(left, Math.min(right, max));
        invalidate();
    }

    /** Moves both thumbs and reports the range (not from the user). */
    public void setProgress(float leftValue, float rightValue) {
        left = Math.max(min, leftValue);
        right = Math.min(max, Math.max(rightValue, left + minInterval));
        report(false);
    }

    private void report(boolean fromUser) {
        if (callback != null) callback.onRangeChanged(this, left, right, fromUser);
        invalidate();
    }

    private float toX(float value) {
        return radius + (getWidth() - 2 * radius) * (value - min) / (max - min);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float value = min + (max - min) * Math.max(0, Math.min(1, (event.getX() - radius) / (getWidth() - 2 * radius)));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touched = Math.abs(event.getX() - toX(left)) < Math.abs(event.getX() - toX(right)) ? leftSB : rightSB;
                getParent().requestDisallowInterceptTouchEvent(true);
                if (callback != null) callback.onStartTrackingTouch(this, touched == leftSB);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touched == leftSB) left = Math.min(value, right - minInterval);
                else right = Math.max(value, left + minInterval);
                report(true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (callback != null) callback.onStopTrackingTouch(this, touched == leftSB);
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (radius * 2 + paint.getTextSize() * 2), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() - radius;
        paint.setStrokeWidth(radius / 3);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(radius, y, getWidth() - radius, y, paint);
        paint.setColor(0xFF3366CC);
        canvas.drawLine(toX(left), y, toX(right), y, paint);
        for (SeekBar sb : new SeekBar[]{leftSB, rightSB}) {
            float x = toX(sb == leftSB ? left : right);
            paint.setColor(0xFF3366CC);
            canvas.drawCircle(x, y, radius, paint);
            if (sb.indicatorText != null) {
                // Each text starts at the outer edge of its thumb, so both stay inside the view.
                paint.setColor(Color.DKGRAY);
                paint.setTextAlign(sb == leftSB ? Paint.Align.LEFT : Paint.Align.RIGHT);
                canvas.drawText(sb.indicatorText, sb == leftSB ? x - radius : x + radius, y - radius - paint.getTextSize() / 2, paint);
            }
        }
    }
}
