/** Replacement for the XXPermissions library's XXPermissions, written from its callers in this app. */
package com.hjq.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Checks and asks permissions through the platform. All-files access (API 30+) cannot be asked
 * in a dialog: it counts as refused for good until granted on its settings page.
 */
public final class XXPermissions {
    private static int sKey;
    private final Activity activity;
    private String[] permissions = new String[0];

    private XXPermissions(Activity activity) {
        this.activity = activity;
    }

    /** The platform decides scoped storage here; kept for the callers. */
    public static void setScopedStorage(boolean scoped) {
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public static boolean isGranted(Context context, String... permissions) {
        for (String p : permissions) {
            if (!isGranted(context, p)) return false;
        }
        return true;
    }

    private static boolean isGranted(Context context, String p) {
        return ContextCompat.checkSelfPermission(context, platform(p)) == PackageManager.PERMISSION_GRANTED
                || isSpecial(p) && Environment.isExternalStorageManager();
    }

    /** Before API 30 all-files access is plain storage writing. */
    private static String platform(String p) {
        return Build.VERSION.SDK_INT < 30 && Permission.MANAGE_EXTERNAL_STORAGE.equals(p)
                ? "android.permission.WRITE_EXTERNAL_STORAGE" : p;
    }

    private static boolean isSpecial(String p) {
        return Build.VERSION.SDK_INT >= 30 && Permission.MANAGE_EXTERNAL_STORAGE.equals(p);
    }

    /**
     * All-files access on API 30+ is never asked for here and is simply reported as denied for
     * good. The XXPermissions library instead opens that permission's settings page itself as part
     * of the request.
     */
    public void request(OnPermissionCallback callback) {
        List<String> ask = new ArrayList<>();
        for (String p : permissions) {
            if (!isGranted(activity, p) && !isSpecial(p)) ask.add(platform(p));
        }
        if (ask.isEmpty()) report(callback);
        else launch(activity, new ActivityResultContracts.RequestMultiplePermissions(),
                ask.toArray(new String[0]), result -> report(callback));
    }

    private void report(OnPermissionCallback callback) {
        List<String> denied = new ArrayList<>();
        boolean never = false;
        for (String p : permissions) {
            if (isGranted(activity, p)) continue;
            denied.add(p);
            never |= isSpecial(p) || !ActivityCompat.shouldShowRequestPermissionRationale(activity, platform(p));
        }
        if (denied.isEmpty()) callback.onGranted(Arrays.asList(permissions), true);
        else callback.onDenied(denied, never);
    }

    /** Opens the settings page that can grant the permissions; callback runs on return. */
    public static void startPermissionActivity(Activity activity, List<String> permissions, OnPermissionPageCallback callback) {
        Uri uri = Uri.parse("package:" + activity.getPackageName());
        boolean special = permissions.size() == 1 && isSpecial(permissions.get(0));
        Intent intent = new Intent(special ? Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
                : Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
        launch(activity, new ActivityResultContracts.StartActivityForResult(), intent, result -> callback.onBack());
    }

    /** A one-shot launch through the activity's result registry. */
    private static <I, O> void launch(Activity activity, ActivityResultContract<I, O> contract, I input, ActivityResultCallback<O> callback) {
        List<ActivityResultLauncher<I>> self = new ArrayList<>();
        self.add(((ComponentActivity) activity).getActivityResultRegistry().register("xxp" + sKey++, contract, result -> {
            self.get(0).unregister();
            callback.onActivityResult(result);
        }));
        self.get(0).launch(input);
    }
}
