/** Replacement for the MagicShow library's StickerView, written from its callers in this app. */
package com.zero.magicshow.stickers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Stickers over a picture: a touch selects the top one under the finger, one finger moves it, two scale it. */
public class StickerView extends View {
    private final List<Sticker> mStickers = new ArrayList<>();
    private final Paint mBorder = new Paint();
    private final RectF mRect = new RectF();
    private Sticker mCurrent;
    private boolean mLocked;
    private OnCheckStickerListener mListener;
    private float mLastX, mLastY, mLastDist;

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBorder.setStyle(Paint.Style.STROKE);
        mBorder.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mBorder.setColor(Color.WHITE);
    }

    public boolean isNoneSticker() {
        return mStickers.isEmpty();
    }

    public Sticker getCurrentSticker() {
        return mCurrent;
    }

    public boolean isLocked() {
        return mLocked;
    }

    /** A locked view ignores touches and hides the selection border. */
    public void setLocked(boolean locked) {
        mLocked = locked;
        invalidate();
    }

    public void setOnCheckStickerListener(OnCheckStickerListener listener) {
        mListener = listener;
    }

    /** The stickers alone, over a transparent bitmap of the view's size. */
    public Bitmap createBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (Sticker s : mStickers) drawSticker(canvas, s);
        return bitmap;
    }

    /** Scales the sticker, centres it in the view and selects it. */
    void addSticker(Sticker sticker, float scale) {
        sticker.matrix.setScale(scale, scale);
        sticker.matrix.postTranslate((getWidth() - sticker.getWidth() * scale) / 2,
                (getHeight() - sticker.getHeight() * scale) / 2);
        mStickers.add(sticker);
        mCurrent = sticker;
        invalidate();
    }

    private void drawSticker(Canvas canvas, Sticker s) {
        canvas.save();
        canvas.concat(s.matrix);
        s.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Sticker s : mStickers) drawSticker(canvas, s);
        if (mCurrent != null && !mLocked) {
            mRect.set(0, 0, mCurrent.getWidth(), mCurrent.getHeight());
            mCurrent.matrix.mapRect(mRect);
            canvas.drawRect(mRect, mBorder);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mLocked) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mCurrent = null;
                for (int i = mStickers.size() - 1; i >= 0 && mCurrent == null; i--) {
                    if (mStickers.get(i).contains(event.getX(), event.getY())) mCurrent = mStickers.get(i);
                }
                if (mCurrent != null && mListener != null) mListener.onCheckedSticker(mCurrent);
                mLastX = event.getX();
                mLastY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mLastDist = distance(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Goes on moving with the finger that stays down.
                int keep = event.getActionIndex() == 0 ? 1 : 0;
                mLastX = event.getX(keep);
                mLastY = event.getY(keep);
                mLastDist = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mCurrent == null) break;
                if (event.getPointerCount() > 1 && mLastDist > 0) {
                    float dist = distance(event);
                    mCurrent.matrix.postScale(dist / mLastDist, dist / mLastDist,
                            (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                    mLastDist = dist;
                } else if (event.getPointerCount() == 1) {
                    mCurrent.matrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    mLastX = event.getX();
                    mLastY = event.getY();
                }
                invalidate();
                break;
        }
        return true;
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    public interface OnCheckStickerListener {
        void onCheckedSticker(Sticker sticker);
    }
}
