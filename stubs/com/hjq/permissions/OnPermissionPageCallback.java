/** Replacement for the XXPermissions library's OnPermissionPageCallback, written from its callers in this app. */
package com.hjq.permissions;

public interface OnPermissionPageCallback {
    /** The user came back from the settings page. */
    void onBack();
}
