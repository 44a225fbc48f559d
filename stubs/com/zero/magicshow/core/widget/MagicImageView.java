/** Replacement for the MagicShow library's MagicImageView, written from its callers in this app. */
package com.zero.magicshow.core.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.zero.magicshow.core.filter.utils.MagicFilterType;

/** Shows its picture through the chosen filter; commit() renders the filtered picture for getBitmap(). */
public class MagicImageView extends AppCompatImageView {
    private volatile Bitmap mSource;
    private volatile MagicFilterType mFilter = MagicFilterType.NONE;
    private volatile Bitmap mResult;

    public MagicImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        mSource = bm;
        refreshDisplay();
    }

    public void setFilter(MagicFilterType type) {
        mFilter = type;
        refreshDisplay();
    }

    public MagicFilterType getFilterType() {
        return mFilter;
    }

    public void refreshDisplay() {
        if (mSource != null) super.setImageBitmap(mFilter.filter(mSource));
    }

    /** Not a surface here, so there is no z-order to set. */
    public void setZOrderOnTop(boolean onTop) {
    }

    /** Renders the filtered picture; safe off the UI thread. */
    public void commit() {
        mResult = mFilter.filter(mSource);
    }

    public Bitmap getBitmap() {
        return mResult;
    }
}
