/**
 * Stand-in for a camera device: replacement for the MagicShow library's CameraEngine2, written from
 * its callers in this app. There is no camera; the "photo" is the plain frame of MagicCameraView2.
 */
package com.zero.magicshow.core.camera;

import com.zero.magicshow.core.widget.MagicCameraView2;

public class CameraEngine2 {
    private final MagicCameraView2 mView;

    public CameraEngine2(MagicCameraView2 view) {
        mView = view;
    }

    /** There is no lens to move, so focus completes at once (posted to the UI thread). */
    public void clickFocus(int viewW, int viewH, float x, float y, OnFocusCompleteListener listener) {
        mView.post(listener::OnFocusComplete);
    }

    public void takePicture() {
        mView.takePicture();
    }

    /** Returns the new flash state. */
    public boolean switchFlash(boolean on) {
        return on;
    }

    public interface OnFocusCompleteListener {
        void OnFocusComplete();
    }
}
