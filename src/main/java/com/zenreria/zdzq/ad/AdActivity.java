package com.zenreria.zdzq.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import butterknife.ButterKnife;

/**
 * Base of every screen: content view, view binding, loading dialogs, tips and the ad slots.
 * No ad network is built in: the banners and the feed stay empty, and a video ad closes at once.
 */
public abstract class AdActivity extends AppCompatActivity {
    protected Context mContext;
    protected Activity mActivity;
    protected Activity activity;
    private QMUITipDialog mLoading;

    protected abstract int getContentViewId();

    protected abstract void init();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mActivity = this;
        activity = this;
        if (isStatusTextBlack()) {
            QMUIStatusBarHelper.setStatusBarLightMode(this);
        } else {
            QMUIStatusBarHelper.setStatusBarDarkMode(this);
        }
        setContentView(getContentViewId());
        ButterKnife.bind(this);
        init();
    }

    protected boolean isStatusTextBlack() {
        return true;
    }

    @Override
    public void onBackPressed() {
        doOnBackPressed();
    }

    protected void doOnBackPressed() {
        super.onBackPressed();
    }

    /** Called when the user comes back from the system's permission settings. */
    public void turnSystemPermissionBack() {
    }

    public void showLoading(String msg) {
        loading(msg, true);
    }

    /** A loading dialog that the user cannot cancel. */
    public void showLoadingC(String msg) {
        loading(msg, false);
    }

    private void loading(String msg, boolean cancelable) {
        hideLoading();
        QMUITipDialog.Builder builder = new QMUITipDialog.Builder(this).setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING);
        if (msg != null && !msg.isEmpty()) builder.setTipWord(msg);
        mLoading = builder.create(cancelable);
        mLoading.show();
    }

    /** Safe to call from any thread. */
    public void hideLoading() {
        runOnUiThread(() -> {
            if (mLoading != null) {
                mLoading.dismiss();
                mLoading = null;
            }
        });
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /** A tip shown just under the top bar. */
    public void showNormalTip(QMUITopBarLayout topBar, String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, topBar.getBottom());
        toast.show();
    }

    public void showErrorTip(QMUITopBarLayout topBar, String msg) {
        showNormalTip(topBar, msg);
    }

    /** No video ad is shown: the ad counts as closed at once. */
    public void showVideoAd() {
        adCloseCallBack();
    }

    public void adCloseCallBack() {
    }

    public void showSecondPageAd_TwoBanner(FrameLayout bannerView, ViewGroup bannerView2) {
    }

    public void showSecondPage_OneBanner(ViewGroup bannerView) {
    }

    public void showFeedAd(ViewGroup feedView) {
    }
}
