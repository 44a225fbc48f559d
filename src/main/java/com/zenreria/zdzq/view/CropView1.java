/*
 * Converts times to x linearly over the full width and back, rounding and clamping to 0..duration.
 * setListener sets the duration; until it is positive, the whole bar is drawn as kept and touches
 * are refused. On down the nearer handle is chosen. Each move or up moves only that handle, never
 * past the other, and reports both times.
 */
package com.zenreria.zdzq.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A trim bar over a clip: the bar spans the clip's duration and two handles mark the kept part.
 * Dragging a handle reports the kept part's start and end in ms to the Listener.
 */
public class CropView1 extends View {

    public interface Listener {
        void onUpdateTime(int left, int right);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float handleWidth = 12 * getResources().getDisplayMetrics().density;
    private Bitmap music, leftHandle, rightHandle;
    private int viewColor = Color.parseColor("#3D7BFF");
    private int duration;
    private int leftTime, rightTime;
    private boolean draggingLeft;
    private Listener listener;

    public CropView1(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCropMusicResource(int resId) {
        music = BitmapFactory.decodeResource(getResources(), resId);
        invalidate();
    }

    public void setCropLeftResource(int resId) {
        leftHandle = BitmapFactory.decodeResource(getResources(), resId);
        invalidate();
    }

    public void setCropRightResource(int resId) {
        rightHandle = BitmapFactory.decodeResource(getResources(), resId);
        invalidate();
    }

    public void setViewColor(int color) {
        viewColor = color;
        invalidate();
    }

    /** Redraws with the current size; the handles keep their times. */
    public void refreshView() {
        invalidate();
    }

    /** Sets the clip's length and puts the handles at its two ends. */
    public void setListener(int durationMs, Listener listener) {
        this.duration = durationMs;
        this.listener = listener;
        leftTime = 0;
        rightTime = durationMs;
        invalidate();
    }

    private float xOf(int time) {
        // Guarded so no division by zero happens before setListener; with 2000 ms on a 400 px
        // view, 500 ms lands at x 100.
        return duration <= 0 ? 0 : getWidth() * (float) time / duration;
    }

    private int timeOf(float x) {
        // max(1, width) avoids dividing by zero before layout; with 2000 ms on 400 px, x 100 gives
        // 500, and an x beyond either end gives 0 or the duration.
        float t = x / Math.max(1, getWidth()) * duration;
        return Math.round(Math.max(0, Math.min(duration, t)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        float l = xOf(leftTime), r = duration <= 0 ? w : xOf(rightTime);
        rect.set(0, 0, w, h);
        if (music != null) {
            canvas.drawBitmap(music, null, rect, null);
        } else {
            paint.setColor(Color.LTGRAY);
            canvas.drawRect(rect, paint);
        }
        // The kept part is tinted with the view colour.
        paint.setColor(viewColor);
        paint.setAlpha(0x66);
        rect.set(l, 0, r, h);
        canvas.drawRect(rect, paint);
        paint.setAlpha(0xFF);
        // Clamped so each handle stays inside the view: at either edge, or where the two times
        // meet, the handles end up side by side instead of overlapping.
        float hl = Math.min(l, w - 2 * handleWidth), hr = Math.max(r, 2 * handleWidth);
        drawHandle(canvas, leftHandle, hl, hl + handleWidth, h);
        drawHandle(canvas, rightHandle, hr - handleWidth, hr, h);
    }

    private void drawHandle(Canvas canvas, Bitmap bitmap, float left, float right, int h) {
        rect.set(left, 0, right, h);
        // Without a bitmap the handle is a solid rectangle in the view colour, since paint still
        // holds it at full alpha.
        if (bitmap != null) canvas.drawBitmap(bitmap, null, rect, null);
        else canvas.drawRect(rect, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Refusing the down means the rest of that gesture is not delivered here either.
        if (duration <= 0) return false;
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer handle is dragged; on a tie the one on the touched side.
                float dl = Math.abs(x - xOf(leftTime)), dr = Math.abs(x - xOf(rightTime));
                // With handles at x 0 and 400, a down at 100 gives distances 100 and 300, so the
                // left handle moves.
                draggingLeft = dl < dr || (dl == dr && x <= xOf(leftTime));
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                int t = timeOf(x);
                // Each handle stops at the other, so leftTime never exceeds rightTime.
                if (draggingLeft) leftTime = Math.min(t, rightTime);
                else rightTime = Math.max(t, leftTime);
                invalidate();
                if (listener != null) listener.onUpdateTime(leftTime, rightTime);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
