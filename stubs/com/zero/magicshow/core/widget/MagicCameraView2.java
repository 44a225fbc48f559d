/**
 * Stand-in for a camera device: replacement for the MagicShow library's MagicCameraView2, written
 * from its callers in this app. It shows and "shoots" a plain frame through the chosen filter.
 */
package com.zero.magicshow.core.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zero.magicshow.common.iface.InitFilterListener;
import com.zero.magicshow.common.iface.TakePhotoListener;
import com.zero.magicshow.core.camera.CameraEngine2;
import com.zero.magicshow.core.filter.utils.MagicFilterType;

public class MagicCameraView2 extends View {
    private static final int FRAME_COLOR = 0xFF8899AA;
    private static final int PHOTO_WIDTH = 720;
    private final CameraEngine2 mEngine = new CameraEngine2(this);
    private MagicFilterType mFilter = MagicFilterType.NONE;
    private float mRatio = 16f / 9;
    private boolean mBack = true;
    private InitFilterListener mInitListener;
    private TakePhotoListener mPhotoListener;

    public MagicCameraView2(Context context) {
        super(context);
    }

    /** Not a surface here, so there is no z-order to set. */
    public void setZOrderOnTop(boolean onTop) {
    }

    /** Height over width of the photo. */
    public void setRatio(float ratio) {
        mRatio = ratio;
    }

    public void setIsBackCamera(boolean back) {
        mBack = back;
    }

    public void setInitFilterListener(InitFilterListener listener) {
        mInitListener = listener;
    }

    public void setTakePhotoListener(TakePhotoListener listener) {
        mPhotoListener = listener;
    }

    public void setFilter(MagicFilterType type) {
        mFilter = type;
        invalidate();
    }

    public CameraEngine2 getCameraEngine2() {
        return mEngine;
    }

    /** Returns true when the front camera is now active. */
    public boolean switchCamera() {
        mBack = !mBack;
        return !mBack;
    }

    /** Called by CameraEngine2: hands the filtered frame to the listener. */
    public void takePicture() {
        if (mPhotoListener != null) {
            mPhotoListener.onTakePhoto(frame(PHOTO_WIDTH, Math.round(PHOTO_WIDTH * mRatio)));
        }
    }

    private Bitmap frame(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(FRAME_COLOR);
        return mFilter.filter(b);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mInitListener != null) mInitListener.onInitFilter();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(frame(1, 1).getPixel(0, 0));
    }
}
