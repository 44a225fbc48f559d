/*
 * Lets the user pick audio clips, trim each one with a two-handle crop bar, set its volume,
 * preview it, and join the results into one mp3. A confirmed pick fills two index-aligned lists,
 * and refreshView() builds one row per clip with its own MediaPlayer for preview. The save button
 * checks every range and asks for storage permission, then shows a video ad. Saving starts only
 * when the ad closes: change() trims each clip in turn into a temp file, and merge() concatenates
 * those files by stream copy into the audio folder, then deletes them. mRxFFmpegSubscriber always
 * holds the ffmpeg run in progress, so onDestroy() can dispose it.
 */
package com.zenreria.zdzq.activty.audio

import android.Manifest
import android.graphics.Color
import android.media.MediaPlayer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import com.zenreria.pickmedialib.MediaModel
import com.zenreria.pickmedialib.MediaUtils
import com.zenreria.pickmedialib.PickerMediaContract
import com.zenreria.pickmedialib.PickerMediaParameter
import com.zenreria.zdzq.App
import com.zenreria.zdzq.R
import com.zenreria.zdzq.ad.AdActivity
import com.zenreria.zdzq.entity.MergeModel
import com.zenreria.zdzq.util.FileUtils
import com.zenreria.zdzq.util.MyPermissionsUtils
import com.zenreria.zdzq.view.CropView1
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.alpha.QMUIAlphaTextView
import com.qmuiteam.qmui.arch.SwipeBackLayout
import com.qmuiteam.qmui.widget.QMUITopBarLayout

import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber

import kotlin.concurrent.thread

class MergeActivity : AdActivity() {

    /**
     * Holds the picker's current selection, which is handed back to the picker as preselected
     * data. It stays index-aligned with mMergeList, and a delete removes the same position from
     * both.
     */
    private val mMediaModelList = arrayListOf<MediaModel>()
    /**
     * Holds one MergeModel per row, with its trim range in milliseconds, volume factor and preview
     * player. Entry i matches child i of ll_music_list.
     */
    private val mMergeList = arrayListOf<MergeModel>()
    /**
     * Points to whichever ffmpeg run started last. Each change() and merge() call replaces it.
     */
    private var mRxFFmpegSubscriber: RxFFmpegSubscriber? = null
    /**
     * Collects the outputs of finished trim steps in clip order, and merge() joins them in exactly
     * this order.
     */
    private val mTempPaths = arrayListOf<String>()

    override fun getContentViewId(): Int {
        return R.layout.activity_merge
    }

    override fun init() {
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("拼接")
        findViewById<QMUITopBarLayout>(R.id.topBar).addLeftBackImageButton().setOnClickListener {
            finish()
        }
        // Turns off the swipe-back gesture for this screen when the content root is a
        // SwipeBackLayout.
        if ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) is SwipeBackLayout) {
            (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)
                ?.let { (it as SwipeBackLayout).setEnableSwipeBack(false) }
        }
        initEvent()

        //展示banner广告
        showSecondPageAd_TwoBanner(
            findViewById<FrameLayout>(R.id.bannerView),
            findViewById<ViewGroup>(com.npyufsreq.dvkbdc.zfsegxuwinv.R.id.bannerView2)
        )
    }

    private fun initEvent() {
        // A cancelled pick changes nothing. A confirmed pick replaces all state: the old players
        // are released, one MergeModel is made per picked item, and every row is rebuilt.
        val pickerAudio = registerForActivityResult(PickerMediaContract()) {
            if (it.isPicker()) {
                mMediaModelList.clear()
                mMediaModelList.addAll(it.getResultData<List<MediaModel>>())
                mMergeList.forEach { model -> model.mediaPlayer?.release() }
                mMergeList.clear()
                for (mediaModel in mMediaModelList) {
                    mMergeList.add(MergeModel(mediaModel))
                }
                refreshView()
            }
        }

        findViewById<LinearLayout>(R.id.ll_music).setOnClickListener {
            // max(2) limits the selection to two clips, so a merge joins at most two files.
            pickerAudio.launch(PickerMediaParameter().audio().max(2).pickerData(mMediaModelList))
        }
        findViewById<QMUIAlphaTextView>(R.id.qib_save).setOnClickListener {
            // flag stays true only if every clip passes the length check.
            var flag = true
            for (mergeModel in mMergeList) {
                // Every clip must span at least 1000 ms.
                if (mergeModel.endTime - mergeModel.startTime < 1000) {
                    flag = false
                }
            }
            if (flag) {
                // Nothing is saved here. Once permission is granted, a video ad is shown, and
                // saving begins in adCloseCallBack().
                MyPermissionsUtils.requestPermissionsTurn(
                    this,
                    "是否授权存储权限，用于文件保存",
                    MyPermissionsUtils.HavePermissionListener {
                        showVideoAd()
                    }, Manifest.permission.MANAGE_EXTERNAL_STORAGE
                )
            } else {
                showNormalTip(findViewById<QMUITopBarLayout>(R.id.topBar), "裁剪时长最短1秒钟")
            }
        }
    }

    /**
     * Rebuilds every row from mMergeList. Each row gets a new MediaPlayer that is stored on its
     * model. The save button is shown only when at least two rows exist.
     */
    private fun refreshView() {
        findViewById<LinearLayout>(R.id.ll_music_list).removeAllViews()
        for ((index, mergeModel) in mMergeList.withIndex()) {
            val view = LayoutInflater.from(this).inflate(
                R.layout.item_music,
                findViewById<LinearLayout>(R.id.ll_music_list), false
            )
            // Odd rows, such as index 1 for the second clip, get the alternate slider images and
            // colour, so the two clips look different.
            if (index % 2 == 1) {
                view.findViewById<CropView1>(R.id.crop_view1)
                    .setCropMusicResource(R.mipmap.ic_crop_music2)
                view.findViewById<CropView1>(R.id.crop_view1)
                    .setCropLeftResource(R.mipmap.ic_crop_slider_left2)
                view.findViewById<CropView1>(R.id.crop_view1)
                    .setCropRightResource(R.mipmap.ic_crop_slider_right2)
                view.findViewById<CropView1>(R.id.crop_view1).setViewColor(Color.parseColor("#FB476A"))
            }
            // Posted so the crop view redraws once the row is attached and has been given a size.
            view.findViewById<CropView1>(R.id.crop_view1).post {
                view.findViewById<CropView1>(R.id.crop_view1).refreshView()
            }
            view.findViewById<TextView>(R.id.tv_title1).text = mergeModel.mediaModel.name
            MediaPlayer().apply {
                try {
                    setDataSource(mergeModel.mediaModel.path)
                    isLooping = false
                    prepare()
                } catch (e: Exception) {
                    // A clip that cannot be opened or decoded keeps its row but gets no player.
                    release()
                    showErrorTip(findViewById(R.id.topBar), "音频有误或已被处理过！")
                    return@apply
                }
                // The isPrepared guard lets this setup run once per model. It makes the default
                // range the whole clip: a clip of 65000 ms starts with startTime 0 and endTime
                // 65000.
                setOnPreparedListener {
                    if (!mergeModel.isPrepared) {
                        view.findViewById<TextView>(R.id.tv_time1).text = "00:00:00"
                        view.findViewById<TextView>(R.id.tv_time2).text = MediaUtils.updateTime3(it.duration)
                        view.findViewById<CropView1>(R.id.crop_view1)
                            .setListener(it.duration, object : CropView1.Listener {
                                override fun onUpdateTime(left: Int, right: Int) {
                                    // Preview seeks only when the left handle moves, so the next
                                    // play starts at the new start. Moving the right handle only
                                    // updates endTime and does not stop playback there.
                                    if (mergeModel.startTime != left) {
                                        mergeModel.startTime = left
                                        mergeModel.mediaPlayer?.seekTo(left)
                                    }
                                    if (mergeModel.endTime != right) {
                                        mergeModel.endTime = right
                                    }
                                    view.findViewById<TextView>(R.id.tv_time1).text =
                                        MediaUtils.updateTime3(left)
                                    view.findViewById<TextView>(R.id.tv_time2).text =
                                        MediaUtils.updateTime3(right)
                                }
                            })
                        mergeModel.endTime = it.duration
                        mergeModel.isPrepared = true
                    }
                }
                setOnCompletionListener {
                    view.findViewById<QMUIAlphaImageButton>(R.id.qib_play1)
                        .setImageResource(R.mipmap.ic_play1)
                }
                // This line is reached only when prepare() succeeded. Rows that failed keep a null
                // player, which is why every later use goes through ?.
                mergeModel.mediaPlayer = this
            }
            view.findViewById<QMUIAlphaImageButton>(R.id.qib_delete1).setOnClickListener {
                mergeModel.mediaPlayer?.apply {
                    if (isPlaying) mergeModel.mediaPlayer?.pause()
                    release()
                }
                // The index is looked up at click time because earlier deletes shift positions.
                // For example, after row 0 is deleted, the former row 1 is at 0.
                val position = mMergeList.indexOf(mergeModel)
                mMediaModelList.removeAt(position)
                mMergeList.removeAt(position)
                findViewById<LinearLayout>(R.id.ll_music_list).removeViewAt(position)
                // Drops the save button once fewer than two rows remain. Only refreshView() shows
                // it again.
                if (findViewById<LinearLayout>(R.id.ll_music_list).childCount < 2)
                    findViewById<QMUIAlphaTextView>(R.id.qib_save).visibility =
                        View.GONE
            }
            view.findViewById<QMUIAlphaImageButton>(R.id.qib_play1).setOnClickListener {
                // Only one clip plays at a time. Every other playing clip is paused and its icon
                // reset, with index i used both in mMergeList and in the row views.
                mMergeList.forEachIndexed { i, model ->
                    if (model != mergeModel && model.mediaPlayer?.isPlaying == true) {
                        model.mediaPlayer?.pause()
                        findViewById<LinearLayout>(R.id.ll_music_list).getChildAt(i)
                            .findViewById<QMUIAlphaImageButton>(R.id.qib_play1)
                            .setImageResource(R.mipmap.ic_play1)
                    }
                }
                if (mergeModel.mediaPlayer?.isPlaying == true) {
                    mergeModel.mediaPlayer?.pause()
                    view.findViewById<QMUIAlphaImageButton>(R.id.qib_play1)
                        .setImageResource(R.mipmap.ic_play1)
                } else {
                    mergeModel.mediaPlayer?.start()
                    view.findViewById<QMUIAlphaImageButton>(R.id.qib_play1)
                        .setImageResource(R.mipmap.ic_pause1)
                }
            }
            view.findViewById<SeekBar>(R.id.sb_volume1).setOnSeekBarChangeListener(object :
                SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean
                ) {
                    // Turns the progress into the factor for ffmpeg's volume filter. For example,
                    // 50 gives 0.5 and 100 gives 1.0, which leaves the level unchanged.
                    mergeModel.volume = progress / 100f
                    view.findViewById<TextView>(R.id.tv_volume_p1).text = "${progress}%"
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                }
            })
            findViewById<LinearLayout>(R.id.ll_music_list).addView(view)
        }
        if (findViewById<LinearLayout>(R.id.ll_music_list).childCount >= 2)
            findViewById<QMUIAlphaTextView>(R.id.qib_save).visibility = View.VISIBLE
        else
            findViewById<QMUIAlphaTextView>(R.id.qib_save).visibility = View.GONE
    }

    override fun adCloseCallBack() {
        super.adCloseCallBack()
        //进行裁剪处理
        findViewById<QMUITopBarLayout>(R.id.topBar).post {
            save()
        }
    }

    private fun save() {
        showLoadingC("合并中")

        // Cleared so a repeated save does not concatenate paths left from an earlier attempt.
        mTempPaths.clear()

        // Starts the trim chain at the first clip. The save button is visible only with two or
        // more rows, so index 0 exists.
        change(0)
    }

    private fun change(position: Int) {
        // Temp files are named by position, such as temp0.mp3 and temp1.mp3, so a repeated save
        // overwrites the same files.
        val tempPath = App.getContext().cacheTempPath + "/temp" + position + ".mp3"
        val mergeModel = mMergeList[position]
        val commands = RxFFmpegCommandList().apply {
            append("-i")
            append(mergeModel.mediaModel.path)
            append("-ss")
            // Times are kept in milliseconds and passed as seconds with their fraction. For
            // example, start 2500 and end 7900 give "-ss 2.5" and "-t 5.4".
            append("${mergeModel.startTime / 1000.0}")
            append("-t")
            append("${(mergeModel.endTime - mergeModel.startTime) / 1000.0}")
            // Every temp file gets the same sample rate and channels, so merge() can join them by
            // stream copy.
            append("-ar")
            append("44100")
            append("-ac")
            append("2")
            append("-af")
            append("volume=${mergeModel.volume}")
            append(tempPath)
        }
        // Trim steps run one after another. onFinish records the temp path and then starts the
        // next index, and the last step calls merge(). onError ends the chain, hides the loading
        // view and shows a tip.
        mRxFFmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                mTempPaths.add(tempPath)
                if (position + 1 < mMergeList.size) {
                    change(position + 1)
                } else {
                    merge()
                }
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Merge-change-progress: $progress")
            }

            override fun onCancel() {
                println("Merge-change-onCancel")
            }

            override fun onError(message: String) {
                hideLoading()
                showErrorTip(findViewById(R.id.topBar), "音频有误或已被处理过！")
            }
        }
        RxFFmpegInvoke.getInstance().runCommandRxJava(commands.build())
            .safeSubscribe(mRxFFmpegSubscriber)
    }

    private fun merge() {
        val outFilePath = App.getContext().audioPath + "/" + FileUtils.getRandomFileName() + ".mp3"
        val commandList = RxFFmpegCommandList().apply {
            append("-i")
            // Builds input for ffmpeg's concat protocol. Paths are joined with "|" and the
            // trailing bar is cut off, which gives, for example, "concat:…/temp0.mp3|…/temp1.mp3".
            val sb = StringBuffer("concat:")
            for (path in mTempPaths) {
                sb.append(path)
                sb.append("|")
            }
            append(sb.toString().substring(0, sb.length - 1))
            // Stream copy writes the joined frames without re-encoding. The volume and range were
            // already applied in change().
            append("-acodec")
            append("copy")
            append(outFilePath)
        }
        mRxFFmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                // Temp files are deleted off the UI thread. Hiding the loading view, the media
                // scan of the output, the toast and finish() then run back on the UI thread.
                thread {
                    for (path in mTempPaths) {
                        FileUtils.delFile(path)
                    }
                    runOnUiThread {
                        hideLoading()
                        MediaUtils.refreshSystemMedia(mContext,outFilePath)
                        Toast.makeText(this@MergeActivity, "已保存", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Merge-progress: $progress")
            }

            override fun onCancel() {
                println("Merge-onCancel")
            }

            // On failure, the temp files are deleted in the background and an error tip is shown.
            // The screen stays open, so the user can try again.
            override fun onError(message: String) {
                thread {
                    for (path in mTempPaths) {
                        FileUtils.delFile(path)
                    }
                }
                hideLoading()
                showErrorTip(findViewById(R.id.topBar), "音频有误或已被处理过！")
            }
        }
        RxFFmpegInvoke.getInstance().runCommandRxJava(commandList.build())
            .safeSubscribe(mRxFFmpegSubscriber)
    }

    override fun onPause() {
        super.onPause()
        // Pauses every playing preview when the screen leaves the foreground, and resets each
        // row's play icon to match.
        mMergeList.forEachIndexed { i, model ->
            if (model.mediaPlayer?.isPlaying == true) {
                model.mediaPlayer?.pause()
                findViewById<LinearLayout>(R.id.ll_music_list).getChildAt(i)
                    .findViewById<QMUIAlphaImageButton>(R.id.qib_play1)
                    .setImageResource(R.mipmap.ic_play1)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes the latest ffmpeg run so its callbacks stop reaching this activity, then
        // releases every preview player.
        mRxFFmpegSubscriber?.dispose()
        mMergeList.forEach { it.mediaPlayer?.release() }
    }
}
