/** Replacement for the MagicShow library's picture sticker, written from its callers in this app. */
package com.zero.magicshow.stickers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

class BitmapSticker extends Sticker {
    private final Bitmap mBitmap;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    BitmapSticker(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    @Override
    int getWidth() {
        return mBitmap.getWidth();
    }

    @Override
    int getHeight() {
        return mBitmap.getHeight();
    }

    @Override
    void draw(Canvas canvas) {
        canvas.drawBitmap(mBitmap, 0, 0, mPaint);
    }
}
