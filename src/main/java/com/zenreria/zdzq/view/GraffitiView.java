/*
 * Draws strokes into an offscreen ARGB layer, which is replaced by a blank one of the new size on
 * each size change; onDraw only copies that layer to the screen. A down draws a dot and each move
 * draws a line from the previous point. Either the ink paint is used or the eraser, whose CLEAR
 * mode turns covered pixels transparent. mPainted records whether ink, not eraser, was laid since
 * the last reset or resize.
 */
package com.zenreria.zdzq.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** Finger strokes over a picture, kept on a transparent layer of the view's size; the eraser clears them. */
public class GraffitiView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mEraser = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap mLayer;
    private Canvas mCanvas;
    private boolean mPainted, mIsEraser;
    private float mLastX, mLastY;

    public GraffitiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Round caps and joins make a single down a round dot and keep joined line segments
        // smooth.
        for (Paint p : new Paint[]{mPaint, mEraser}) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
        }
        mPaint.setStrokeWidth(10);
        mEraser.setStrokeWidth(30);
        mEraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /** True once a stroke has been drawn since the last reset. */
    public boolean isPaint() {
        return mPainted;
    }

    public void setColor(int color) {
        mPaint.setColor(color);
    }

    public boolean isEraser() {
        return mIsEraser;
    }

    public void setEraser(boolean eraser) {
        mIsEraser = eraser;
    }

    public float getEraserWidth() {
        return mEraser.getStrokeWidth();
    }

    public void setEraserWidth(float width) {
        mEraser.setStrokeWidth(width);
    }

    public float getGraffitiWidth() {
        return mPaint.getStrokeWidth();
    }

    public void setGraffitiWidth(float width) {
        mPaint.setStrokeWidth(width);
    }

    /** Clears every stroke. */
    public void reset() {
        if (mLayer != null) mLayer.eraseColor(Color.TRANSPARENT);
        mPainted = false;
        invalidate();
    }

    /** The strokes on a transparent bitmap of the view's size. */
    public Bitmap getPaintBit() {
        // Returns the layer itself, so later strokes or a reset change the bitmap the caller
        // holds.
        return mLayer;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // createBitmap rejects a zero size, so the old layer is kept in that case.
        if (w <= 0 || h <= 0) return;
        mLayer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mLayer);
        mPainted = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mLayer != null) canvas.drawBitmap(mLayer, 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // No layer exists before the first size change, so touches are refused until layout.
        if (mCanvas == null) return false;
        float x = event.getX(), y = event.getY();
        Paint paint = mIsEraser ? mEraser : mPaint;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mCanvas.drawPoint(x, y, paint);
                break;
            case MotionEvent.ACTION_MOVE:
                mCanvas.drawLine(mLastX, mLastY, x, y, paint);
                break;
            // Up and other actions draw nothing but still consume the event.
            default:
                return true;
        }
        // Erasing alone never sets mPainted, even though it changes the layer.
        if (!mIsEraser) mPainted = true;
        // The next move's line starts from here.
        mLastX = x;
        mLastY = y;
        invalidate();
        return true;
    }
}
