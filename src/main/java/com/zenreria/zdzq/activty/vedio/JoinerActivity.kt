/*
 * Lets the user trim two videos with range seek bars and joins the trimmed parts into one new
 * file. When each VideoView is prepared, its seek bar gets the clip's duration in milliseconds,
 * and every range change stores whole-second bounds in start1/end1 or start2/end2. Saving runs as
 * a chain of callbacks: doSave measures both sources and clips the first, doVideo2 clips the
 * second once that succeeds, and joiner merges the two temporary clips at the taller source's
 * resolution, then deletes them. Playback positions are recorded in onPause and sought back in
 * onResume.
 */
package com.zenreria.zdzq.activty.vedio

import VideoHandle.EpEditor
import VideoHandle.EpVideo
import VideoHandle.OnEditorListener
import android.content.Context
import android.media.MediaMetadataRetriever
import android.view.MotionEvent
import android.view.View
import com.jaygoo.widget.OnRangeChangedListener
import com.jaygoo.widget.RangeSeekBar
import com.zenreria.pickmedialib.MediaUtils
import com.zenreria.zdzq.App
import com.zenreria.zdzq.R
import com.zenreria.zdzq.activty.SimplePlayer
import com.zenreria.zdzq.util.FileUtils
import kotlinx.android.synthetic.main.activity_fun_joiner.*
import org.jetbrains.anko.startActivity

/**
 * 视频拼接
 */
class JoinerActivity : BaseFunActivity() {

    /**
     * Output resolution for the merge, written by getSize on the save thread before any clipping
     * starts; both stay 0 until then.
     */
    private var w: Int = 0
    private var h: Int = 0

    /**
     * Bounds are whole seconds, truncated from the seek bar's millisecond values: a left value of
     * 2500f gives 2.
     */
    var start1 = 0 //第一段的开始时间
    var end1 = 0//第一段的结束时间

    var start2 = 0//第二段的开始时间
    var end2 = 0//第二段的结束时间

    /**
     * Position in milliseconds to seek back to in onResume; it starts at 100 and changes only when
     * the view was playing at onPause.
     */
    private var msec1 = 100//暂停时的播放的时间
    private var msec2 = 100//暂停时的播放的时间

    companion object {
        @JvmStatic
        fun show(context: Context?, paths: ArrayList<String>) {

            // The path list travels in the intent extras under VIDEO_PATHS; index 0 is the first
            // clip and index 1 the second.
            context?.startActivity<JoinerActivity>(VIDEO_PATHS to paths)
        }

    }

    override fun init() {

        initTopBar(topBar, "视频拼接")
        // The players and ads are set up only when loadVideoPaths reports success, so the code
        // below can index videoPaths[0] and [1].
        if (loadVideoPaths()) {
            initView()

            loadAd(bannerView, bannerView2)
        }
    }

    override fun getContentViewId(): Int = R.layout.activity_fun_joiner

    private fun initView() {

        initVideo1()
        initVideo2()
    }

    /**
     * 初始化第一个视频
     */
    private fun initVideo1() {
        //初始化上面的进度条，并进行设置
        video_view1.setOnPreparedListener {

            // The listener is installed inside the prepared callback because the seek bar range
            // depends on the duration known only after preparation.
            sb_range_time1.setOnRangeChangedListener(object : OnRangeChangedListener {
                override fun onRangeChanged(view: RangeSeekBar, leftValue: Float, rightValue: Float, isFromUser: Boolean) {
                    sb_range_time1.leftSeekBar.setIndicatorText(MediaUtils.updateTime2(leftValue.toLong()))
                    sb_range_time1.rightSeekBar.setIndicatorText(MediaUtils.updateTime2(rightValue.toLong()))
                    //显示截取的时间
                    start1 = (leftValue / 1000).toInt()
                    // Division before toInt truncates, so a right value of 9999f gives end1 = 9
                    // and drops the sub-second tail.
                    end1 = (rightValue / 1000).toInt()
                    tv_video_cutter_time1.text = MediaUtils.formatTimeUnit2("裁剪时长：", rightValue.toLong(), leftValue.toLong())
                }
                override fun onStartTrackingTouch(view: RangeSeekBar, isLeft: Boolean) {

                }
                override fun onStopTrackingTouch(view: RangeSeekBar, isLeft: Boolean) {

                }
            })
            //设置最小值和最大值
            sb_range_time1.setRange(0f, it.duration.toFloat(), 1000f)
            // Selects the whole clip at first, from 0 to the full duration in milliseconds.
            sb_range_time1.setProgress(0f, it.duration.toFloat())
        }


        //播放第一个视频
        playVideo(video_view1, videoPaths[0])
        // Returning false leaves the event unconsumed; a touch pauses only on ACTION_UP while
        // playing, and the play button reappears.
        video_view1.setOnTouchListener { _, event ->
            //点击暂停第一个视频
            if (event.action == MotionEvent.ACTION_UP && video_view1.isPlaying) {
                video_view1.pause()
                ib_play1.visibility = View.VISIBLE
            }
            false
        }

        ib_play1.setOnClickListener {

            // Pausing the other video before starting this one keeps the two players from running
            // together when started through their buttons.
            if (video_view2.isPlaying) {
                video_view2.pause()
                ib_play2.visibility = View.VISIBLE
            }

            ib_play1.visibility = View.GONE
            video_view1.start()
        }

    }


    /**
     * 初始化第二个视频
     */
    private fun initVideo2() {
        //播放第二个视频
        video_view2.setVideoPath(videoPaths[1])
        // The second video only has its path set here and does not start until its play button is
        // pressed.
        video_view2.setOnPreparedListener {

            sb_range_time2.setOnRangeChangedListener(object : OnRangeChangedListener {
                override fun onRangeChanged(view: RangeSeekBar, leftValue: Float, rightValue: Float, isFromUser: Boolean) {
                    sb_range_time2.leftSeekBar.setIndicatorText(MediaUtils.updateTime2(leftValue.toLong()))
                    sb_range_time2.rightSeekBar.setIndicatorText(MediaUtils.updateTime2(rightValue.toLong()))
                    //显示截取的时间
                    start2 = (leftValue / 1000).toInt()
                    end2 = (rightValue / 1000).toInt()
                    tv_video_cutter_time2.text = MediaUtils.formatTimeUnit2("裁剪时长：", rightValue.toLong(), leftValue.toLong())
                }
                override fun onStartTrackingTouch(view: RangeSeekBar, isLeft: Boolean) {

                }
                override fun onStopTrackingTouch(view: RangeSeekBar, isLeft: Boolean) {

                }
            })
            //设置最小值和最大值
            sb_range_time2.setRange(0f, it.duration.toFloat(), 1000f)
            sb_range_time2.setProgress(0f, it.duration.toFloat())

        }
        // Restarting from 0 makes the second video loop; the first has no completion listener
        // here.
        video_view2.setOnCompletionListener {
            video_view2.seekTo(0)
            video_view2.start()
        }

        video_view2.setOnTouchListener { _, event ->

            //点击暂停第二个视频
            if (event.action == MotionEvent.ACTION_UP && video_view2.isPlaying) {
                video_view2.pause()
                ib_play2.visibility = View.VISIBLE
            }
            false
        }
        ib_play2.setOnClickListener {
            if (video_view1.isPlaying) {
                video_view1.pause()
                ib_play1.visibility = View.VISIBLE
            }

            video_view2.start()
            ib_play2.visibility = View.GONE
        }
    }

    /**
     * 保存拼接视频
     */
    override fun doSave() {
        // The loading dialog stays up across all three editor steps and is hidden only on the
        // final success or on any failure.
        showLoading("正在保存中")
        Thread {
            // Metadata is read on this worker thread before the clip so that w and h are ready
            // when joiner runs.
            getSize()

            val path1 = App.getContext().getVideoPath() + "/vid_" + FileUtils.getRandomFileName() + ".mp4"

            // clip takes a start and a length in seconds, so start1 = 2 and end1 = 9 give clip(2,
            // 7).
            val epVideo = EpVideo(videoPaths[0])
            //cut（int start,int time） start 开始的时间（s/秒）,time(截取时长s/秒)
            epVideo.clip(start1, end1 - start1)
            runOnUiThread {
                // The first editor job is started from the UI thread, and UI work in its callbacks
                // is posted back with runOnUiThread.
                EpEditor.exec(epVideo, EpEditor.OutputOption(path1), object : OnEditorListener {
                    override fun onSuccess() {
                        runOnUiThread {
                            //视频裁剪成功,开始裁剪第二个
                            doVideo2(path1)
                        }
                    }

                    override fun onFailure() {
                        runOnUiThread {
                            hideLoading()
                            // At this stage only the first temporary clip has been requested, so
                            // only that path is deleted.
                            MediaUtils.deleteVideo(this@JoinerActivity, path1)
                            showToast("处理失败，可能格式不支持或已处理过！")
                        }
                    }

                    override fun onProgress(progress: Float) {
                        println("progress: $progress")
                    }

                })
            }
        }.start()
    }

    /**
     * 裁剪第二个视频，然后联合第一个
     */
    fun doVideo2(video1: String) {

        // Each intermediate file gets its own random name in the app's video folder, so the two
        // clips do not overwrite each other.
        val path2 = App.getContext().getVideoPath() + "/vid_" + FileUtils.getRandomFileName() + ".mp4"
        val epVideo = EpVideo(videoPaths[1])
        //cut（int start,int time） start 开始的时间（s/秒）,time(截取时长s/秒)
        epVideo.clip(start2, end2 - start2)
        EpEditor.exec(epVideo, EpEditor.OutputOption(path2), object : OnEditorListener {
            override fun onSuccess() {
                runOnUiThread {
                    //第二个视频裁剪成功,开始拼接
                    joiner(video1, path2)
                }
            }

            override fun onFailure() {
                runOnUiThread {
                    hideLoading()
                    // A failure here removes both the finished first clip and the second clip's
                    // target path.
                    deleteTempVideo(video1, path2)
                    showToast("处理失败，可能格式不支持或已处理过！")
                }
            }

            override fun onProgress(progress: Float) {
                println("progress: $progress")
            }

        })
    }

    /**
     * 拼接视频
     */
    fun joiner(video1: String, video2: String) {

        // The merged result is a third file; the two clips fed into it are temporary and are
        // removed after the merge either way.
        val fileOut = App.getContext().getVideoPath() + "/vid_" + FileUtils.getRandomFileName() + ".mp4"
        val videos = ArrayList<EpVideo>()
        videos.add(EpVideo(video1))
        videos.add(EpVideo(video2))
        // The output takes the width and height chosen by getSize, so both clips are merged at one
        // size.
        val outputOption = EpEditor.OutputOption(fileOut)
        //设置分辨率
        outputOption.setWidth(w)
        outputOption.setHeight(h)
        EpEditor.merge(videos, outputOption, object : OnEditorListener {
            override fun onSuccess() {
                runOnUiThread {
                    hideLoading()
                    deleteTempVideo(video1, video2)
                    MediaUtils.refreshSystemMedia(this@JoinerActivity, fileOut)
                    // The title passed to the player is the file name after the last slash of the
                    // output path.
                    SimplePlayer.playVideo(this@JoinerActivity, fileOut.substring(fileOut.lastIndexOf("/") + 1), fileOut)

                    showToast("保存成功~")
                    // The activity closes once the joined video has been handed to the player.
                    finish()
                }
            }

            override fun onFailure() {
                runOnUiThread {
                    hideLoading()
                    deleteTempVideo(video1, video2)
                    showToast("处理失败，可能格式不支持或已处理过！")
                }
            }

            override fun onProgress(progress: Float) {
                println("progress: $progress")
            }

        })
    }

    //删除临时生成的两段视频
    fun deleteTempVideo(video1: String, video2: String) {
        // Both clip paths are deleted through MediaUtils with the activity context.
        MediaUtils.deleteVideo(mContext, video1)
        MediaUtils.deleteVideo(mContext, video2)
    }

    //根据分辨率高的那一个作为标准来设置新视频的分辨率
    fun getSize() {
        var mediaMetadataRetriever = MediaMetadataRetriever()
        mediaMetadataRetriever.setDataSource(videoPaths[0])
        // A missing width or height makes the !! throw on the save thread, and then no editor step
        // runs.
        val w1 = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)!!.toInt()
        val h1 = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)!!.toInt()

        mediaMetadataRetriever.setDataSource(videoPaths[1])
        val w2 = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)!!.toInt()
        val h2 = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)!!.toInt()
        mediaMetadataRetriever.release()

        println("w1=$w1, h1=$h1")
        println("w2=$w2, h2=$h2")

        // The taller video wins and equal heights pick the second: 1920x1080 against 1280x720
        // gives 1920x1080, and the width always comes from the same video as the height, even if
        // the other is wider.
        if (h1 > h2) {
            w = w1
            h = h1
        } else {
            w = w2
            h = h2
        }
    }

    override fun onResume() {
        super.onResume()
        // Seeking restores the frame but does not restart playback; the play buttons stay visible
        // from onPause.
        video_view1.seekTo(msec1)
        video_view2.seekTo(msec2)
    }

    override fun onPause() {

        //保存当前播放的时间
        if (video_view1.isPlaying) {
            // A video that was already paused keeps its earlier msec value, so onResume returns it
            // to that older position.
            msec1 = video_view1.currentPosition
            video_view1.pause()
            ib_play1.visibility = View.VISIBLE
        }
        if (video_view2.isPlaying) {
            msec2 = video_view2.currentPosition
            video_view2.pause()
            ib_play2.visibility = View.VISIBLE
        }

        super.onPause()
    }

}
