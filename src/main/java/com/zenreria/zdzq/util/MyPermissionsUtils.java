package com.zenreria.zdzq.util;

import android.app.Activity;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.zenreria.zdzq.ad.AdActivity;

import java.util.List;

/**
 * Runs an action once the permissions are granted: asks after showing the rationale, and sends the
 * user to the settings page when they were refused for good.
 */
public class MyPermissionsUtils {

    public interface HavePermissionListener {
        void havePermission();
    }

    public static void requestPermissionsTurn(Activity activity, String rationale, HavePermissionListener listener, String... permissions) {
        if (XXPermissions.isGranted(activity, permissions)) {
            listener.havePermission();
            return;
        }
        new QMUIDialog.MessageDialogBuilder(activity)
                .setTitle("权限申请")
                .setMessage(rationale)
                .addAction("取消", (dialog, index) -> dialog.dismiss())
                .addAction("确定", (dialog, index) -> {
                    dialog.dismiss();
                    request(activity, listener, permissions);
                })
                .show();
    }

    private static void request(Activity activity, HavePermissionListener listener, String... permissions) {
        XXPermissions.with(activity).permission(permissions).request(new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> granted, boolean all) {
                if (all) listener.havePermission();
            }

            @Override
            public void onDenied(List<String> denied, boolean never) {
                // Only the settings page can grant it now; the screen hears when the user is back.
                if (never) {
                    XXPermissions.startPermissionActivity(activity, denied,
                            () -> ((AdActivity) activity).turnSystemPermissionBack());
                }
            }
        });
    }
}
