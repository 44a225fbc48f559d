/*
 * Lets the user pick up to five audio clips, trim each with a crop slider, set its volume and
 * preview it, then mixes them into one mp3 with FFmpeg. A picker result fills mMediaModelList and
 * mMergeList, and refreshView builds one row per MergeModel with its own MediaPlayer; the row
 * callbacks write startTime, endTime and volume back into that model. Saving checks each clip's
 * length, asks for storage permission and shows a video ad. When the ad closes, change trims every
 * clip in turn into a temp file, and mix then combines those temp files into the final output. The
 * two lists and the rows of ll_music_list must stay index-aligned, because delete, play and
 * onPause address all three by the same index.
 */
package com.zenreria.zdzq.activty.audio

import android.Manifest
import android.graphics.Color
import android.media.MediaPlayer
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.Toast

import com.zenreria.pickmedialib.MediaModel
import com.zenreria.pickmedialib.MediaUtils
import com.zenreria.pickmedialib.PickerMediaContract
import com.zenreria.pickmedialib.PickerMediaParameter
import com.zenreria.pickmedialib.PickerMediaResutl
import com.zenreria.zdzq.App
import com.zenreria.zdzq.R
import com.zenreria.zdzq.ad.AdActivity
import com.zenreria.zdzq.entity.MergeModel
import com.zenreria.zdzq.util.FileUtils
import com.zenreria.zdzq.util.MyPermissionsUtils
import com.zenreria.zdzq.view.CropView1
import com.qmuiteam.qmui.arch.SwipeBackLayout

import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber

import kotlinx.android.synthetic.main.activity_mix.*
import kotlinx.android.synthetic.main.item_music1.view.*

import kotlin.concurrent.thread

class MixActivity : AdActivity() {

    /**
     * Holds the picked clips; entry i matches mMergeList[i] and row i of ll_music_list, so the
     * delete handler removes the same index from all three.
     */
    val mMediaModelList = ArrayList<MediaModel>()
    val mMergeList = ArrayList<MergeModel>()

    override fun init() {
        topBar.setTitle("混合")
        topBar.addLeftBackImageButton().setOnClickListener {
            finish()
        }

        // The safe call and the type check also cover a missing root; when the first child is a
        // SwipeBackLayout, edge swipes no longer close the screen.
        val group = findViewById<View>(android.R.id.content) as? ViewGroup
        if (group?.getChildAt(0) is SwipeBackLayout) {
            (group.getChildAt(0) as SwipeBackLayout)
                .setEnableSwipeBack(false)
        }

        initEvent()
        showSecondPageAd_TwoBanner(
            this.bannerView,
            findViewById<ViewGroup>(com.npyufsreq.dvkbdc.zfsegxuwinv.R.id.bannerView2)
        )
    }

    private fun initEvent() {
        val pickerAudio =
            registerForActivityResult(PickerMediaContract()) { result: PickerMediaResutl ->
                if (result.isPicker()) {
                    // A new pick replaces the whole selection, and the old MergeModels are dropped
                    // along with their trim and volume settings, and their players released.
                    mMediaModelList.clear()
                    mMediaModelList.addAll(result.resultData)
                    mMergeList.forEach { it.mediaPlayer?.release() }
                    mMergeList.clear()
                    mMediaModelList.forEach {
                        mMergeList.add(MergeModel(it))
                    }
                    refreshView()
                }
            }

        ll_music.setOnClickListener {
            // The current selection is passed to the picker, and whatever comes back replaces it
            // entirely.
            var parameter = PickerMediaParameter()
                .audio()
                .max(5)
                .pickerData(mMediaModelList)
            pickerAudio.launch(parameter)
        }

        qib_save.setOnClickListener {
            //请求文件读写权限
            var isNext = true
            mMergeList.forEach {
                // Every clip must span at least 1000 ms.
                if (it.endTime - it.startTime < 1000)
                    isNext = false
            }
            // The loop above checks every clip, so a single short clip blocks saving; for example,
            // a trim from 300 to 1100 gives 800 ms. If permission is granted, the flow goes on
            // through the video ad to adCloseCallBack.
            if (isNext)
                MyPermissionsUtils.requestPermissionsTurn(this,
                    "是否授权存储权限，用于文件保存",
                    object : MyPermissionsUtils.HavePermissionListener {
                        override fun havePermission() {
                            showVideoAd()
                        }
                    }, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
            else
                showNormalTip(topBar, "裁剪时长最短1秒钟")
        }
    }

    private fun refreshView() {
        // Rebuilds every row from scratch and gives each one a fresh MediaPlayer, so old players
        // must already be released; the picker callback does this before calling here.
        ll_music_list.removeAllViews()
        mMergeList.forEachIndexed { index, model ->
            var view =
                LayoutInflater.from(this).inflate(R.layout.item_music1, ll_music_list, false)
            // Alternates the style, so rows 1 and 3 get the second slider images and colour.
            if (index % 2 == 1) {
                view.crop_view1.setCropMusicResource(R.mipmap.ic_crop_music2)
                view.crop_view1.setCropLeftResource(R.mipmap.ic_crop_slider_left2)
                view.crop_view1.setCropRightResource(R.mipmap.ic_crop_slider_right2)
                view.crop_view1.setViewColor(Color.parseColor("#FB476A"))
            }

            // Deferred to the message queue, so it runs after this row has been added to the list
            // below.
            view.crop_view1.post {
                view.crop_view1.refreshView()
            }

            view.tv_title1.text = model.mediaModel.name

            // prepare() is synchronous; only on success is the player stored in the model, so a
            // failed clip keeps a null player that the play and delete handlers skip.
            var mediaPlayer = MediaPlayer()
            try {
                mediaPlayer.setDataSource(model.mediaModel.path)
                mediaPlayer.isLooping = false
                mediaPlayer.prepare()
                model.mediaPlayer = mediaPlayer
            } catch (e: Exception) {
                // A clip that cannot be opened or decoded keeps its row but gets no player.
                mediaPlayer.release()
                showErrorTip(topBar, "音频有误或已被处理过！")
            }
            mediaPlayer.setOnPreparedListener {
                // isPrepared makes this setup run once per model. endTime starts at the full
                // duration in milliseconds, so an untouched clip is mixed at its whole length.
                if (!model.isPrepared) {
                    view.tv_time1.text = "00:00:00"
                    view.tv_time2.text = MediaUtils.updateTime3(it.duration)
                    view.crop_view1.setListener(
                        it.duration,
                        object : CropView1.Listener {
                            // Only a changed start seeks the player, so the preview resumes from
                            // the new trim start; the end is stored but does not stop playback.
                            override fun onUpdateTime(startTime: Int, endTime: Int) {
                                if (model.startTime != startTime) {
                                    model.startTime = startTime
                                    model.mediaPlayer?.seekTo(model.startTime)
                                }
                                if (model.endTime != endTime)
                                    model.endTime = endTime
                                view.tv_time1.text = MediaUtils.updateTime3(startTime)
                                view.tv_time2.text = MediaUtils.updateTime3(endTime)
                            }
                        }
                    )
                    model.endTime = it.duration
                    model.isPrepared = true
                }
            }
            mediaPlayer.setOnCompletionListener {
                view.qib_play1.setImageResource(R.mipmap.ic_play1)
            }

            view.qib_delete1.setOnClickListener {
                if (model.mediaPlayer != null && model.mediaPlayer!!.isPlaying) {
                    model.mediaPlayer!!.pause()
                }
                model.mediaPlayer?.release()

                // The index is looked up at click time because earlier deletions shift the rows.
                // Once fewer than two rows remain, the save controls are hidden, since mixing is
                // only offered for two or more clips.
                val index = mMergeList.indexOf(model)
                mMediaModelList.removeAt(index)
                mMergeList.removeAt(index)
                ll_music_list.removeViewAt(index)

                if (ll_music_list.childCount < 2) {
                    ll_mix_save.visibility = GONE
                    qib_save.visibility = GONE
                }

                // The first row may have been removed, so the dividers are recomputed.
                refreshLine()
            }
            view.qib_play1.setOnClickListener {
                // Pauses any other clip that is playing and resets its icon, so only one preview
                // plays at a time; then it toggles this clip.
                mMergeList.forEachIndexed { index, mergeModel ->
                    if (mergeModel != model) {
                        if (mergeModel.mediaPlayer != null && mergeModel.mediaPlayer!!.isPlaying) {
                            mergeModel.mediaPlayer!!.pause()
                            var view = ll_music_list.getChildAt(index)
                            view.qib_play1.setImageResource(R.mipmap.ic_play1)
                        }
                    }
                }
                if (model.mediaPlayer != null && model.mediaPlayer!!.isPlaying) {
                    model.mediaPlayer!!.pause()
                    view.qib_play1.setImageResource(R.mipmap.ic_play1)
                } else {
                    model.mediaPlayer?.start()
                    view.qib_play1.setImageResource(R.mipmap.ic_pause1)
                }
            }

            view.sb_volume1.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // For example, progress 50 gives 0.5, which change later passes to FFmpeg as
                    // "volume=0.5".
                    model.volume = progress / 100f
                    view.tv_volume_p1.text = progress.toString() + "%"
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {

                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                }

            })

            //刷新一行
            view.v_line.visibility = if (index > 0) VISIBLE else GONE

            ll_music_list.addView(view)
        }

        // Mixing needs at least two clips, so the save controls are shown only from two rows
        // upward.
        if (ll_music_list.childCount >= 2) {
            ll_mix_save.visibility = VISIBLE
            qib_save.visibility = VISIBLE
        } else {
            ll_mix_save.visibility = GONE
            qib_save.visibility = GONE
        }
    }

    /**
     * Recomputes the dividers after a deletion, so that only the first remaining row has none.
     */
    fun refreshLine() {
        for (i in 0 until ll_music_list.childCount) {
            var view = ll_music_list.getChildAt(i)
            view.v_line.visibility = if (i > 0) VISIBLE else GONE
        }
    }

    override fun adCloseCallBack() {
        super.adCloseCallBack()

        // Posted so that saving starts on the UI thread after the ad callback has returned.
        topBar.post {
            save()
        }
    }

    private fun save() {
        showLoadingC("混合中")

        // Cleared so that paths from an earlier save are not fed into mix again.
        mTempPaths.clear()
        change(0)
    }

    /**
     * Filled in clip order by change; mix uses both its order and its size.
     */
    val mTempPaths = ArrayList<String>()
    /**
     * Reassigned for each FFmpeg command, so onDestroy disposes only the latest one; the
     * isInitialized check covers a screen that never saved.
     */
    private lateinit var mRxFFmpegSubscriber: RxFFmpegSubscriber

    // 逐个裁剪音频到临时文件，全部完成后再混合
    private fun change(position: Int) {
        // The file name depends only on position, so temp0.mp3, temp1.mp3 and so on are reused by
        // every save.
        val path = App.getContext().getCacheTempPath() + "/temp" + position + ".mp3"
        mTempPaths.add(path)

        var mergeModel = mMergeList[position]

        var cmdlist = RxFFmpegCommandList()
        cmdlist.append("-i")
        cmdlist.append(mergeModel.mediaModel.path)
        cmdlist.append("-ss")
        // Both values are seconds with their fraction. For startTime 2500 and endTime 9800, this
        // gives "-ss 2.5" and "-t 7.3".
        cmdlist.append((mergeModel.startTime / 1000.0).toString())
        cmdlist.append("-t")
        cmdlist.append(((mergeModel.endTime - mergeModel.startTime) / 1000.0).toString())
        cmdlist.append("-af")
        cmdlist.append("volume=" + mergeModel.volume)
        cmdlist.append(path)
        mRxFFmpegSubscriber = object : RxFFmpegSubscriber() {
            // Chains the steps. With three clips this runs change(0), change(1) and change(2),
            // then mix(). An error ends the chain at the current step.
            override fun onFinish() {
                val pos = position + 1
                if (pos >= mMergeList.size) {
                    mix()
                } else {
                    change(pos)
                }
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Mix-change-progress: $progress")
            }

            override fun onCancel() {
                println("Mix-change-onCancel")
            }

            override fun onError(message: String) {
                hideLoading()
                showErrorTip(topBar, "音频有误或已被处理过！")
            }

        }

        RxFFmpegInvoke.getInstance()
            .runCommandRxJava(cmdlist.build())
            .safeSubscribe(mRxFFmpegSubscriber)
    }

    private fun mix() {
        val path =
            App.getContext().getAudioPath() + "/" + FileUtils.getRandomFileName() + ".mp3"
        var cmdlist = RxFFmpegCommandList()
        mTempPaths.forEach {
            cmdlist.append("-i")
            cmdlist.append(it)
        }
        cmdlist.append("-filter_complex")
        // With rb_mix1 checked, the output lasts as long as the longest input; otherwise it is cut
        // to the shortest.
        val duration = if (rb_mix1.isChecked) "longest" else "shortest"
        // For three temp files with rb_mix1 checked, this gives "amix=inputs=3:duration=longest".
        cmdlist.append("amix=inputs=" + mTempPaths.size + ":duration=$duration")
        cmdlist.append("-f")
        cmdlist.append("mp3")
        cmdlist.append(path)
        mRxFFmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                // The temp files are deleted on a worker thread, and the UI work, the media
                // refresh and finish() go back to the main thread.
                thread {
                    mTempPaths.forEach {
                        FileUtils.delFile(it)
                    }

                    runOnUiThread {
                        hideLoading()
                        MediaUtils.refreshSystemMedia(mContext, path)
                        Toast.makeText(
                            this@MixActivity,
                            "已保存", Toast.LENGTH_SHORT
                        ).show()
                        finish()
                    }
                }
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Mix-progress: $progress")
            }

            override fun onCancel() {
                println("Mix-onCancel")
            }

            override fun onError(message: String) {
                hideLoading()
                showErrorTip(topBar, "音频有误或已被处理过！")
            }

        }

        RxFFmpegInvoke.getInstance()
            .runCommandRxJava(cmdlist.build())
            .safeSubscribe(mRxFFmpegSubscriber)
    }

    override fun onPause() {
        super.onPause()
        // The index maps each playing model to its row, so that the row's icon is reset to play.
        mMergeList.forEachIndexed { index, mergeModel ->
            if (mergeModel.mediaPlayer != null && mergeModel.mediaPlayer!!.isPlaying) {
                mergeModel.mediaPlayer!!.pause()
                var view = ll_music_list.getChildAt(index)
                view.qib_play1.setImageResource(R.mipmap.ic_play1)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops the subscriber of the last FFmpeg command if the screen closes during a
        // save; every remaining player is then released.
        if (::mRxFFmpegSubscriber.isInitialized)
            mRxFFmpegSubscriber.dispose()
        mMergeList.forEach { it.mediaPlayer?.release() }
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_mix
    }
}
