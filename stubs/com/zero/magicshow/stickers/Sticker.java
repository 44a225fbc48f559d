/** Replacement for the MagicShow library's Sticker, written from its callers in this app. */
package com.zero.magicshow.stickers;

import android.graphics.Canvas;
import android.graphics.Matrix;

/** A thing drawn at (0, 0) in its own coordinates and placed on the StickerView by its matrix. */
public abstract class Sticker {
    final Matrix matrix = new Matrix();
    private final Matrix mInverse = new Matrix();
    private final float[] mPoint = new float[2];

    abstract int getWidth();

    abstract int getHeight();

    abstract void draw(Canvas canvas);

    boolean contains(float x, float y) {
        matrix.invert(mInverse);
        mPoint[0] = x;
        mPoint[1] = y;
        mInverse.mapPoints(mPoint);
        return mPoint[0] >= 0 && mPoint[1] >= 0 && mPoint[0] <= getWidth() && mPoint[1] <= getHeight();
    }
}
