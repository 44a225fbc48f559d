/** Replacement for the XXPermissions library's OnPermissionCallback, written from its callers in this app. */
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    /** all: every asked permission is granted. */
    void onGranted(List<String> permissions, boolean all);

    /** never: the user refused for good, so only the settings page can grant it now. */
    void onDenied(List<String> permissions, boolean never);
}
