/*
 * ButterKnife binder that finds the three views of ShiPinActivity by id and assigns them to its
 * fields. A lookup fails if a view is missing or has the wrong type. unbind nulls those fields and
 * can run only once.
 */
package com.zenreria.zdzq.activty.vedio;

import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenreria.zdzq.R;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

public class ShiPinActivity_ViewBinding implements Unbinder {
    private ShiPinActivity target;

    @UiThread
    public ShiPinActivity_ViewBinding(ShiPinActivity target) {
        // Uses the window's decor view as the root, so the content view must already be set.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public ShiPinActivity_ViewBinding(ShiPinActivity target, View source) {
        this.target = target;

        target.topbar = Utils.findRequiredViewAsType(source, R.id.topbar, "field 'topbar'", QMUITopBarLayout.class);
        target.videoView = Utils.findRequiredViewAsType(source, com.npyufsreq.dvkbdc.zfsegxuwinv.R.id.video_view, "field 'videoView'", VideoView.class);
        target.daochu = Utils.findRequiredViewAsType(source, R.id.daochu, "field 'daochu'", ImageView.class);
    }

    @Override
    public void unbind() {
        ShiPinActivity target = this.target;
        // target is nulled below, so a second unbind throws here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.topbar = null;
        target.videoView = null;
        target.daochu = null;
    }
}
