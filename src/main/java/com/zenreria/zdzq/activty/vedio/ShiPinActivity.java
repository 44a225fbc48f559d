/*
 * Dubbing screen that receives a video path and an audio path through the intent. It loops the
 * video in a VideoView while a separate MediaPlayer plays the audio. The export button mixes the
 * two with FFmpeg into a new MP4 in the app's Movies folder. The audio player is prepared on a
 * worker thread and starts in onPrepared. Export passes the command list to RxFFmpegInvoke, and a
 * MyRxFFmpegSubscriber listener rescans media on success or deletes the partial output on failure.
 */
package com.zenreria.zdzq.activty.vedio;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import butterknife.BindView;

import com.zenreria.pickmedialib.MediaUtils;
import com.zenreria.zdzq.App;
import com.zenreria.zdzq.R;
import com.zenreria.zdzq.ad.AdActivity;
import com.zenreria.zdzq.util.FileUtils;
import com.zenreria.zdzq.util.MyRxFFmpegSubscriber;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;

/**
 * 配乐
 */
public class ShiPinActivity extends AdActivity {
    @BindView(R.id.topbar)
    QMUITopBarLayout topbar;
    /**
     * This id comes from a different generated R class than the other bindings.
     */
    @BindView(com.npyufsreq.dvkbdc.zfsegxuwinv.R.id.video_view)
    VideoView videoView;
    /**
     * Replaced with a new player inside playAudio.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();

    protected String videoPath;
    @BindView(R.id.daochu)
    ImageView daochu;
    private String shipin;
    private String yinpin;


    /**
     * The extras "path" and "yinping" are the keys init reads back.
     */
    public static void show(Context context, String shipin, String yinping) {
        Intent intent = new Intent(context, ShiPinActivity.class);
        intent.putExtra("path", shipin);
        intent.putExtra("yinping", yinping);
        context.startActivity(intent);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.shipin;
    }

    /**
     * Kept in a field so the subscriber outlives the save() call that creates it.
     */
    private MyRxFFmpegSubscriber myRxFFmpegSubscriber;

    @Override
    protected void init() {
        topbar.setTitle("配音");
        topbar.addLeftImageButton(R.mipmap.back_white_icon, R.id.topbar_right_btn).setOnClickListener(v -> finish());
        shipin = getIntent().getStringExtra("path");
        yinpin = getIntent().getStringExtra("yinping");
        playVideo(videoView, shipin);
        playAudio(yinpin);
        // Export starts the mix, releases the preview audio player and then shows a video ad.
        daochu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
                mediaPlayer.release();
                showVideoAd();
            }
        });
        // The banner container id comes from the pickmedialib R class.
        showSecondPage_OneBanner(findViewById(com.quexin.pickmedialib.R.id.bannerView));
    }


    private void save() {
        showLoading("正在配音...");
        // 将视频原声与音频混合输出
        String outFilePath = App.getContext().getVideoPath() + "/" + FileUtils.getRandomFileName() + ".mp4";
        RxFFmpegCommandList cmdList = new RxFFmpegCommandList();
        // Input 0 is the video and input 1 the audio; the filter labels [0:a] and [1:a] refer to
        // these indexes.
        cmdList.append("-i");
        cmdList.append(shipin);
        cmdList.append("-i");
        cmdList.append(yinpin);
        cmdList.append("-filter_complex");
        // The dub is padded with silence and amix ends with the shorter input, so the mix lasts as
        // long as the video's audio. The video therefore needs an audio track.
        cmdList.append("[1:a]apad[d];[d][0:a]amix=inputs=2:duration=shortest");
        // "-strict -2" lets FFmpeg use encoders marked experimental.
        cmdList.append("-strict");
        cmdList.append("-2");
        cmdList.append(outFilePath);
        myRxFFmpegSubscriber = new MyRxFFmpegSubscriber(this).setListener(new MyRxFFmpegSubscriber.Listener() {
            @Override
            public void onSuccess(String message) {
                hideLoading();
                MediaUtils.refreshSystemMedia(activity, outFilePath);
                Toast.makeText(activity, "视频已保存~", Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onFail(String message, String detail) {
                Log.d("myRxFFmpegSubscriber", "onFail" + message);
                hideLoading();
                // On failure the partial output is removed from the media store and then from
                // disk.
                MediaUtils.deleteAudio(activity, outFilePath);
                FileUtils.delFile(outFilePath);
                Toast.makeText(activity, "合成失败，可能格式不支持或已处理过！", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onProgress(int progress) {
                Log.d("myRxFFmpegSubscriber", "onProgress" + progress);
            }

            @Override
            public void cancel() {

            }
        });

        // safeSubscribe routes exceptions thrown in the subscriber's callbacks into its error path
        // instead of rethrowing them.
        RxFFmpegInvoke.getInstance().
                runCommandRxJava(cmdList.build())
                .safeSubscribe(myRxFFmpegSubscriber);


    }

    /**
     * Replaces any existing player. The loading indicator stays up until onPrepared fires or the
     * audio fails to open.
     */
    private void playAudio(String yinpin) {
        Log.d("playAudio", "yinpin = " + yinpin);
        // The field initializer guarantees a player exists on the first call; it is stopped if
        // playing and released before being replaced.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
        }

        showLoading("正在保存中");
        mediaPlayer = new MediaPlayer();
        try {
            // prepare() blocks, so reset, setDataSource and prepare run on a new thread rather
            // than the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        //重置多媒体
                        mediaPlayer.reset();
                        //为多媒体对象设置播放路径
                        mediaPlayer.setDataSource(yinpin);
                        //准备播放
                        mediaPlayer.prepare();
                    } catch (Exception e) {
                        e.printStackTrace();
                        hideLoading();
                    }
                }
            }).start();
            // Playback starts and the loader hides only after preparation completes.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    hideLoading();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            hideLoading();
        }
    }

    protected void playVideo(VideoView videoView, String videoPath) {
        videoView.setVideoPath(videoPath);
        // Rewinds and restarts on completion, so the video loops alongside the audio.
        videoView.setOnCompletionListener(mediaPlayer -> {
            videoView.seekTo(0);
            videoView.start();
        });
        videoView.start();
    }

    @Override
    protected void onDestroy() {
        // Frees the audio player's native resources when the screen closes.
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }
}
