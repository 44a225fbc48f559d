/*
 * Application subclass that stores itself in a static field, initializes several libraries on
 * startup, and builds and creates the app's storage directories. MultiDex is installed in
 * attachBaseContext, which runs before onCreate. The static instance is set in onCreate, so
 * getContext and getAlbumDir work only after that. Shared media folders are named after the
 * app_name string inside the public Pictures, Movies and Downloads directories, and cache paths
 * prefer external cache over internal.
 */
package com.zenreria.zdzq;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import androidx.multidex.MultiDex;

import com.hjq.permissions.XXPermissions;
import com.zenreria.pickmedialib.FileUtils;
import com.zenreria.zdzq.ad.AdConfig;
import com.zenreria.zdzq.util.RxHttpManager;
import com.qmuiteam.qmui.arch.QMUISwipeBackActivityManager;
import com.umeng.commonsdk.UMConfigure;
import com.zero.magicshow.common.utils.MagicParams;

import java.io.File;

import org.litepal.LitePal;

public class App extends Application {
    /**
     * Null until onCreate runs; getContext() and getAlbumDir() depend on it.
     */
    private static App context;

    public static App getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        XXPermissions.setScopedStorage(true);

        LitePal.initialize(this);
        QMUISwipeBackActivityManager.init(this);
        RxHttpManager.init(this);
        MagicParams.context = this;

        //友盟预初始化
        UMConfigure.preInit(this, AdConfig.UmengId, getString(R.string.channel));
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so secondary dex classes are loadable before any
        // library initialization below.
        MultiDex.install(this);
    }


    /**
     * Creates the folder on every call, e.g. "<cache>/temp".
     */
    public String getCacheTempPath() {
        String path = getCachePath() + "/temp";
        FileUtils.createFolder(path);
        return path;
    }


    public String getCachePath() {
        // getExternalCacheDir returns null when external storage is unavailable; the internal
        // cache directory is the fallback.
        File file = getExternalCacheDir();
        if (file != null && file.exists()) {
            return file.getAbsolutePath();
        } else {
            return getCacheDir().getAbsolutePath();
        }
    }

    //专辑封面存放文件夹
    public static String getAlbumDir() {
        // Keeps the trailing slash so callers can append a file name directly; mkdirs also creates
        // missing parents.
        String path = context.getFilesDir() + "/album/";
        File file = new File(path);
        if (!file.exists()) file.mkdirs();
        return path;
    }


    public String getImgPath() {
        // For an app_name of "Foo" this yields "<Pictures>/Foo"; the createFolder result is only
        // printed.
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + getText(R.string.app_name);
        System.out.println(FileUtils.createFolder(path));
        return path;
    }

    public String getVideoPath() {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/" + getText(R.string.app_name);
        System.out.println(FileUtils.createFolder(path));
        return path;
    }

    public String getDownloadPath() {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + getText(R.string.app_name);
        System.out.println(FileUtils.createFolder(path));
        return path;
    }

    public String getSystemScreenshotPath(int type) {
        // A type of 1 selects DCIM and any other value selects Pictures, then "/Screenshots" is
        // appended.
        String name = type == 1 ? Environment.DIRECTORY_DCIM : Environment.DIRECTORY_PICTURES;
        String path = Environment.getExternalStoragePublicDirectory(name).getAbsolutePath() + "/Screenshots";
        System.out.println("getSystemScreenshotPath: " + path);
        FileUtils.createFolder(path);
        return path;
    }

    public String getAudioPath() {
        // App-specific external directory with a trailing slash, so file names can be appended.
        return getExternalFilesDir("ringtones").getPath() + "/";
    }


}
