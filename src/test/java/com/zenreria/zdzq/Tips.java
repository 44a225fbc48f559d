/*
 * Returns the text of the first TextView, in depth-first order, found in the latest dialog's
 * window.
 */
package com.zenreria.zdzq;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

/** Reads the word of the latest tip dialog (AdActivity.showNormalTip / showErrorTip). */
final class Tips {
    static String latest() {
        return word(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * Returns null when the tree has no TextView; the first TextView ends the search even if its
     * text is empty.
     */
    private static String word(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String word = word(((ViewGroup) view).getChildAt(i));
                if (word != null) return word;
            }
        }
        return null;
    }
}
