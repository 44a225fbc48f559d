/*
 * Base for video-editing screens that read one or several source paths from the launching intent,
 * loop a preview, and save through a subclass's doSave. The top bar's save button calls save,
 * which runs doSave only through the storage-permission flow. onEditorListener builds the callback
 * given to the editing library. On success it rescans the output, opens it in SimplePlayer and
 * closes the screen. On failure it removes the partial output from the media store and from disk.
 */
package com.zenreria.zdzq.activty.vedio;

import VideoHandle.OnEditorListener;

import android.Manifest;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.zenreria.pickmedialib.MediaUtils;
import com.zenreria.zdzq.R;
import com.zenreria.zdzq.activty.SimplePlayer;
import com.zenreria.zdzq.ad.AdActivity;
import com.zenreria.zdzq.util.FileUtils;
import com.zenreria.zdzq.util.MyPermissionsUtils;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import java.io.File;
import java.util.ArrayList;

/**
 * 视频功能页面基类
 */
public abstract class BaseFunActivity extends AdActivity {
    /**
     * Intent extra keys; launchers must use these names for loadVideoPath and loadVideoPaths to
     * find the data.
     */
    protected static final String VIDEO_PATH = "videoPath";
    protected static final String VIDEO_PATHS = "videoPaths";
    protected static final String TITLE = "title";
    protected String videoPath;
    protected ArrayList<String> videoPaths;

    protected void initTopBar(QMUITopBarLayout topBar, String title) {
        topBar.setTitle(title);
        topBar.addLeftBackImageButton().setOnClickListener(v -> finish());
        topBar.addRightTextButton("保存", R.id.top_bar_right_text).setOnClickListener(v -> save());
    }


    /**
     * Returns false and finishes the activity when the extra is missing or empty or the file does
     * not exist; callers should stop initializing on false.
     */
    protected boolean loadVideoPath() {
        videoPath = getIntent().getStringExtra(VIDEO_PATH);
        if (TextUtils.isEmpty(videoPath) || !new File(videoPath).exists()) {
            Toast.makeText(mContext, "视频有误或不存在！", Toast.LENGTH_SHORT).show();
            finish();
            return false;
        }
        return true;
    }

    /**
     * Only the list itself is checked here, not whether each file exists.
     */
    protected boolean loadVideoPaths() {
        videoPaths = getIntent().getStringArrayListExtra(VIDEO_PATHS);
        if (videoPaths == null || videoPaths.isEmpty()) {
            Toast.makeText(mContext, "视频有误或不存在！", Toast.LENGTH_SHORT).show();
            finish();
            return false;
        }
        return true;
    }

    protected void loadAd(FrameLayout ad1, FrameLayout ad2) {
        showSecondPageAd_TwoBanner(ad1, ad2);
    }


    protected void playVideo(VideoView videoView, String videoPath) {
        videoView.setVideoPath(videoPath);
        // Rewinds to the start and restarts on completion, so the preview loops.
        videoView.setOnCompletionListener(mediaPlayer -> {
            videoView.seekTo(0);
            videoView.start();
        });

        videoView.start();
    }

    protected OnEditorListener onEditorListener(String savePath) {
        return new OnEditorListener() {
            @Override
            public void onSuccess() {
                System.out.println("onSuccess: ");
                // The hide, toast and finish calls touch the UI, so they are posted to the main
                // thread.
                runOnUiThread(() -> {
                    hideLoading();
                    MediaUtils.refreshSystemMedia(mContext, savePath);
                    // Uses the name after the last slash as the title, e.g. "/a/b/out.mp4" gives
                    // "out.mp4".
                    SimplePlayer.playVideo(mContext, savePath.substring(savePath.lastIndexOf("/") + 1), savePath);
                    showToast("保存成功~");
                    finish();
                });
            }

            @Override
            public void onFailure() {
                System.out.println("onFailure: ");
                runOnUiThread(() -> {
                    hideLoading();
                    // Removes the output both as a video entry and as a picture entry, then
                    // deletes the file itself.
                    MediaUtils.deleteVideo(mContext, savePath);
                    MediaUtils.deletePicture(mContext, savePath);
                    FileUtils.deleteFile(savePath);
                    showToast("处理失败，可能格式不支持或已处理过！");
                });
            }

            @Override
            public void onProgress(float v) {
                System.out.println("progress: " + v);
            }
        };
    }


    protected void save() {
        // doSave is passed as the callback and runs only through the permission request.
        MyPermissionsUtils.requestPermissionsTurn(this, "是否授权存储权限，用于文件保存", this::doSave, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
    }

    protected abstract void doSave();

}
