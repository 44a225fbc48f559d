package com.zenreria.zdzq.util

import android.content.Context

object ShareUtils {

    /** Opens the system share sheet for a picture file. */
    @JvmStatic
    fun sharePicture(context: Context, path: String?) {
        FileUtils.shareFile(context, path ?: return)
    }
}
