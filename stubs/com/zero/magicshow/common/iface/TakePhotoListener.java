/** Replacement for the MagicShow library's TakePhotoListener, written from its callers in this app. */
package com.zero.magicshow.common.iface;

import android.graphics.Bitmap;

public interface TakePhotoListener {
    void onTakePhoto(Bitmap bitmap);
}
