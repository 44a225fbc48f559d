/** Replacement for the MagicShow library's StickerUtils, written from its callers in this app. */
package com.zero.magicshow.stickers;

import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.TypedValue;

public class StickerUtils {

    /** Puts the text in the middle of the view and selects it. */
    public static void addTextSticker(StickerView view, String text, int color, Typeface typeface, int alpha) {
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 28, view.getResources().getDisplayMetrics());
        TextSticker sticker = new TextSticker(text, size);
        sticker.setTypeface(typeface);
        sticker.resizeText();
        sticker.setTextColor(color);
        sticker.setAlpha(alpha);
        view.addSticker(sticker, 1f);
    }

    /** Puts the drawable or mipmap picture in the middle of the view, a third of its width wide. */
    public static void addSticker(StickerView view, Integer resId) {
        BitmapSticker sticker = new BitmapSticker(BitmapFactory.decodeResource(view.getResources(), resId));
        view.addSticker(sticker, view.getWidth() / 3f / sticker.getWidth());
    }
}
