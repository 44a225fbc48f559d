/** Replacement for the Puzzle library's DegreeSeekBar, written from its callers in this app. */
package com.xiaopo.flying.puzzle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** A ruler of whole degrees from min to max; touching or dragging it sets the degrees under the finger. */
public class DegreeSeekBar extends View {
    public interface ScrollingListener {
        void onScrollStart();

        void onScroll(int currentDegrees);

        void onScrollEnd();
    }

    private int current, min = 0, max = 100;
    private ScrollingListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;

    public DegreeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * dp);
        paint.setStrokeWidth(dp);
    }

    public void setCurrentDegrees(int degrees) {
        current = degrees;
        invalidate();
    }

    public void setDegreeRange(int min, int max) {
        this.min = min;
        this.max = max;
        invalidate();
    }

    public void setScrollingListener(ScrollingListener listener) {
        this.listener = listener;
    }

    private float xOf(int degrees) {
        float pad = 16 * dp;
        return pad + (getWidth() - 2 * pad) * (degrees - min) / (max - min);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() * .75f;
        paint.setColor(Color.GRAY);
        for (int d = min; d <= max; d++) {
            canvas.drawLine(xOf(d), y - (d % 5 == 0 ? 8 : 4) * dp, xOf(d), y, paint);
        }
        paint.setColor(0xFFFF9800);
        canvas.drawCircle(xOf(current), y, 4 * dp, paint);
        canvas.drawText(String.valueOf(current), xOf(current), getHeight() * .4f, paint);
    }

    /**
     * Here the degrees jump to the value under the finger. The Puzzle library's DegreeSeekBar
     * instead scrolls its ruler by the distance dragged, under a fixed centre mark.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) listener.onScrollStart();
        float pad = 16 * dp;
        int d = min + Math.round((event.getX() - pad) / (getWidth() - 2 * pad) * (max - min));
        d = Math.max(min, Math.min(max, d));
        if (d != current) {
            current = d;
            invalidate();
            listener.onScroll(d);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) listener.onScrollEnd();
        return true;
    }
}
