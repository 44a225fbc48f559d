/** Replacement for the MagicShow library's MosaicView, written from its callers in this app. */
package com.zero.magicshow.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Shows a picture fitted in the view; a finger stroke turns the square blocks of the picture under
 * it into their average colour. Each stroke keeps its blocks, so it can be undone.
 */
public class MosaicView extends View {
    private Bitmap mSource;
    private Bitmap mResult;
    private int mBlock, mRadius, mCols, mRows;
    private final List<Set<Integer>> mStrokes = new ArrayList<>();
    private final Matrix mMatrix = new Matrix(), mInverse = new Matrix();
    private final float[] mPoint = new float[2];
    private float mLastX, mLastY;

    public MosaicView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageBitmap(Bitmap bitmap) {
        mSource = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        mBlock = Math.max(4, Math.max(mSource.getWidth(), mSource.getHeight()) / 40);
        mRadius = mBlock * 2;
        mCols = (mSource.getWidth() + mBlock - 1) / mBlock;
        mRows = (mSource.getHeight() + mBlock - 1) / mBlock;
        clear();
    }

    /** The edited picture at the picture's own size. */
    public Bitmap getImageBitmap() {
        return mResult;
    }

    public boolean isMosaic() {
        return !mStrokes.isEmpty();
    }

    public void undo() {
        if (mStrokes.isEmpty()) return;
        mStrokes.remove(mStrokes.size() - 1);
        redraw();
    }

    public void clear() {
        mStrokes.clear();
        redraw();
    }

    private void redraw() {
        mResult = mSource.copy(Bitmap.Config.ARGB_8888, true);
        for (Set<Integer> stroke : mStrokes) {
            for (int cell : stroke) pixelate(cell);
        }
        invalidate();
    }

    private void pixelate(int cell) {
        int x0 = cell % mCols * mBlock, y0 = cell / mCols * mBlock;
        int w = Math.min(mBlock, mSource.getWidth() - x0), h = Math.min(mBlock, mSource.getHeight() - y0);
        int[] px = new int[w * h];
        mSource.getPixels(px, 0, w, x0, y0, w, h);
        long a = 0, r = 0, g = 0, b = 0;
        for (int c : px) {
            a += c >>> 24;
            r += (c >> 16) & 255;
            g += (c >> 8) & 255;
            b += c & 255;
        }
        int n = px.length;
        Arrays.fill(px, (int) (a / n << 24 | r / n << 16 | g / n << 8 | b / n));
        mResult.setPixels(px, 0, w, x0, y0, w, h);
    }

    /** Marks (and pixelates) the blocks within the brush radius of a point of the picture. */
    private void mark(Set<Integer> stroke, float x, float y) {
        for (int cy = (int) ((y - mRadius) / mBlock); cy <= (y + mRadius) / mBlock; cy++) {
            for (int cx = (int) ((x - mRadius) / mBlock); cx <= (x + mRadius) / mBlock; cx++) {
                if (cx < 0 || cy < 0 || cx >= mCols || cy >= mRows) continue;
                if (Math.hypot(cx * mBlock + mBlock / 2f - x, cy * mBlock + mBlock / 2f - y) > mRadius) continue;
                if (stroke.add(cy * mCols + cx)) pixelate(cy * mCols + cx);
            }
        }
    }

    private void fit() {
        float s = Math.min(getWidth() / (float) mSource.getWidth(), getHeight() / (float) mSource.getHeight());
        mMatrix.setScale(s, s);
        mMatrix.postTranslate((getWidth() - mSource.getWidth() * s) / 2, (getHeight() - mSource.getHeight() * s) / 2);
        mMatrix.invert(mInverse);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mResult == null) return;
        fit();
        canvas.drawBitmap(mResult, mMatrix, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mResult == null) return false;
        fit();
        mPoint[0] = event.getX();
        mPoint[1] = event.getY();
        mInverse.mapPoints(mPoint);
        float x = mPoint[0], y = mPoint[1];
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mStrokes.add(new LinkedHashSet<>());
            mLastX = x;
            mLastY = y;
        } else if (event.getAction() != MotionEvent.ACTION_MOVE) {
            return true;
        }
        // Samples the segment from the last point every half block.
        Set<Integer> stroke = mStrokes.get(mStrokes.size() - 1);
        int n = Math.max(1, (int) (Math.hypot(x - mLastX, y - mLastY) * 2 / mBlock));
        for (int i = 0; i <= n; i++) {
            mark(stroke, mLastX + (x - mLastX) * i / n, mLastY + (y - mLastY) * i / n);
        }
        mLastX = x;
        mLastY = y;
        invalidate();
        return true;
    }
}
