/** Replacement for the MagicShow library's MagicParams, written from its callers in this app. */
package com.zero.magicshow.common.utils;

import android.content.Context;

public class MagicParams {
    public static Context context;
}
