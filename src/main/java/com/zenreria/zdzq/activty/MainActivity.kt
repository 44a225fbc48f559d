/*
 * Builds the home screen's tool buttons from an ordered map of names to actions. Picture and video
 * tools first go through a picker registered in init; its callback runs only for a confirmed pick
 * and opens the tool with the picked paths. The dubbing tool chains two pickers and keeps the
 * chosen video in a field between them.
 */
package com.zenreria.zdzq.activty

import android.graphics.BitmapFactory
import android.widget.Button
import android.widget.LinearLayout
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.zenreria.pickmedialib.MediaModel
import com.zenreria.pickmedialib.PickerMediaContract
import com.zenreria.pickmedialib.PickerMediaParameter
import com.zenreria.zdzq.R
import com.zenreria.zdzq.activty.audio.MergeActivity
import com.zenreria.zdzq.activty.audio.MixActivity
import com.zenreria.zdzq.activty.audio.MyVedioActivity
import com.zenreria.zdzq.activty.picter.CameraActivity
import com.zenreria.zdzq.activty.picter.JigsawModelActivity
import com.zenreria.zdzq.activty.picter.MosaicActivity
import com.zenreria.zdzq.activty.picter.PsFilterActivity
import com.zenreria.zdzq.activty.picter.PsGraffitiActivity
import com.zenreria.zdzq.activty.picter.PsStickerActivity
import com.zenreria.zdzq.activty.picter.TextActivity
import com.zenreria.zdzq.activty.vedio.JoinerActivity
import com.zenreria.zdzq.activty.vedio.ShiPinActivity
import com.zenreria.zdzq.ad.AdActivity
import com.zenreria.zdzq.util.ThisUtils
import org.jetbrains.anko.startActivity

/**
 * Home screen: one button a tool. Tools that work on a picture or on videos open after the
 * picker has returned them.
 */
class MainActivity : AdActivity() {

    /**
     * Set by the video pick and read when the audio pick returns.
     */
    private var mDubVideo = ""

    override fun getContentViewId(): Int = R.layout.activity_main

    /**
     * AdActivity calls init from onCreate, so every picker is registered before the activity
     * starts, as registerForActivityResult requires.
     */
    override fun init() {
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle(getString(R.string.app_name))
        // it[0] always exists: every parameter launched here keeps min at 1 or more, and the
        // picker refuses to confirm fewer.
        val pickDubAudio = picker { ShiPinActivity.show(this, mDubVideo, it[0].path) }
        val pickDubVideo = picker {
            mDubVideo = it[0].path
            // The audio picker opens as soon as the video is confirmed.
            pickDubAudio.launch(PickerMediaParameter().audio())
        }
        // Maps the picked models to their paths. The launch below sets min(2) and max(2), so
        // exactly two videos arrive.
        val pickJoiner = picker { list -> JoinerActivity.show(this, ArrayList(list.map { it.path })) }
        val pickFilter = picker { PsFilterActivity.show(this, it[0].path) }
        val pickGraffiti = picker { PsGraffitiActivity.show(this, it[0].path) }
        val pickMosaic = pictureBitmapPicker { startActivity<MosaicActivity>() }
        val pickSticker = pictureBitmapPicker { startActivity<PsStickerActivity>() }
        val pickText = pictureBitmapPicker { startActivity<TextActivity>() }
        // This parameter is shared by the one-picture tools: picture type, with min and max both
        // 1.
        val onePicture = PickerMediaParameter().picture()
        // linkedMapOf keeps insertion order, so the buttons appear in the order listed.
        val tools = linkedMapOf(
            "相机" to { startActivity<CameraActivity>() },
            "拼图" to { startActivity<JigsawModelActivity>() },
            "拼接" to { startActivity<MergeActivity>() },
            "混合" to { startActivity<MixActivity>() },
            "我的作品" to { MyVedioActivity.show(this) },
            "马赛克" to { pickMosaic.launch(onePicture) },
            "贴纸" to { pickSticker.launch(onePicture) },
            "文字" to { pickText.launch(onePicture) },
            "滤镜" to { pickFilter.launch(onePicture) },
            "涂鸦" to { pickGraffiti.launch(onePicture) },
            "视频拼接" to { pickJoiner.launch(PickerMediaParameter().video().min(2).max(2)) },
            "配音" to { pickDubVideo.launch(PickerMediaParameter().video()) }
        )
        val toolList = findViewById<LinearLayout>(R.id.ll_tools)
        for ((name, open) in tools) {
            toolList.addView(Button(this).apply {
                text = name
                setOnClickListener { open() }
            })
        }
    }

    /**
     * The callback ignores results that were not confirmed picks.
     */
    private fun picker(open: (ArrayList<MediaModel>) -> Unit) =
        registerForActivityResult(PickerMediaContract()) { if (it.isPicker()) open(it.resultData) }

    /** The editors that read ThisUtils.mPictureBitmap get the picked picture there. */
    private fun pictureBitmapPicker(open: () -> Unit) = picker {
        // Decodes the whole picked file into memory before the editor opens.
        ThisUtils.mPictureBitmap = BitmapFactory.decodeFile(it[0].path)
        open()
    }
}
