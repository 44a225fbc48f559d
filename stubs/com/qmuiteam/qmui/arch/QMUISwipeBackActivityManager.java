/**
 * Stand-in for QMUI's arch module (not served): no screen of this app swipes back, so the manager
 * has no activities to track.
 */
package com.qmuiteam.qmui.arch;

import android.app.Application;

public class QMUISwipeBackActivityManager {
    public static void init(Application application) {
    }
}
