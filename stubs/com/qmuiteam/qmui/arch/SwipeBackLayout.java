package com.qmuiteam.qmui.arch;

import android.content.Context;
import android.widget.FrameLayout;

/** Stand-in for QMUI arch's swipe-back container: holds the switch that screens turn off. */
public class SwipeBackLayout extends FrameLayout {
    private boolean mEnableSwipeBack = true;

    public SwipeBackLayout(Context context) {
        super(context);
    }

    public void setEnableSwipeBack(boolean enableSwipeBack) {
        mEnableSwipeBack = enableSwipeBack;
    }
}
