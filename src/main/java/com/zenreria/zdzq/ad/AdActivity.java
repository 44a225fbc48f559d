package com.zenreria.zdzq.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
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
        hideLoading();
        QMUITipDialog.Builder builder = new QMUITipDialog.Builder(this).setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING);
        if (msg != null && !msg.isEmpty()) builder.setTipWord(msg);
        mLoading = builder.create();
        mLoading.show();
    }

    public void showLoadingC(String msg) {
        showLoading(msg);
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

    public void showNormalTip(QMUITopBarLayout topBar, String msg) {
        showTip(topBar, msg, QMUITipDialog.Builder.ICON_TYPE_INFO);
    }

    public void showErrorTip(QMUITopBarLayout topBar, String msg) {
        showTip(topBar, msg, QMUITipDialog.Builder.ICON_TYPE_FAIL);
    }

    /** A tip dialog that closes by itself after a moment. */
    private void showTip(QMUITopBarLayout topBar, String msg, int iconType) {
        QMUITipDialog tip = new QMUITipDialog.Builder(this).setIconType(iconType).setTipWord(msg).create();
        tip.show();
        topBar.postDelayed(tip::dismiss, 1500);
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
