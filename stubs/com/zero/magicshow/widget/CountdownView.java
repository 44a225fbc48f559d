/** Replacement for the MagicShow library's CountdownView, written from its callers in this app. */
package com.zero.magicshow.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class CountdownView extends AppCompatTextView {
    private Listener mListener;

    public CountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSecond(String second) {
        setText(second);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /** Shows seconds, seconds-1 ... 1, one a second, then calls onFinish. */
    public void downSecond(final int seconds) {
        setText(String.valueOf(seconds));
        postDelayed(() -> {
            if (seconds > 1) {
                downSecond(seconds - 1);
            } else {
                setText("");
                if (mListener != null) mListener.onFinish();
            }
        }, 1000);
    }

    public interface Listener {
        void onFinish();
    }
}
