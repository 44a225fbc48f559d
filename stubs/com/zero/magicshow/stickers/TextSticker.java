/** Replacement for the MagicShow library's TextSticker, written from its callers in this app. */
package com.zero.magicshow.stickers;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

/** One line of text; its size follows the paint (call resizeText() after a change of typeface). */
public class TextSticker extends Sticker {
    private final String mText;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mAlpha = 255;
    private int mWidth, mHeight;

    TextSticker(String text, float textSize) {
        mText = text;
        mPaint.setTextSize(textSize);
        resizeText();
    }

    public void setTypeface(Typeface typeface) {
        mPaint.setTypeface(typeface);
    }

    public void resizeText() {
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        mWidth = (int) Math.ceil(mPaint.measureText(mText));
        mHeight = (int) Math.ceil(fm.descent - fm.ascent);
    }

    public void setTextColor(int color) {
        mPaint.setColor(color);
        mPaint.setAlpha(mAlpha);
    }

    public void setAlpha(int alpha) {
        mAlpha = alpha;
        mPaint.setAlpha(alpha);
    }

    public int getAlpha() {
        return mAlpha;
    }

    @Override
    int getWidth() {
        return mWidth;
    }

    @Override
    int getHeight() {
        return mHeight;
    }

    @Override
    void draw(Canvas canvas) {
        canvas.drawText(mText, 0, -mPaint.getFontMetrics().ascent, mPaint);
    }
}
