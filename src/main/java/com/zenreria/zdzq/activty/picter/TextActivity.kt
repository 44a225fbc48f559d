/*
 * Lets the user lay text stickers over the shared bitmap in ThisUtils.mPictureBitmap and bake them
 * into it. init wires the top bar, a typeface list, a color list, an opacity seek bar and the
 * sticker selection callback. It then calls loadData to fill both lists on a worker thread and,
 * after layout, sizes the image and sticker views to the bitmap's aspect ratio. Confirming with
 * stickers present calls showVideoAd; saving happens in adCloseCallBack, which merges the sticker
 * layer into the bitmap, stores it back in ThisUtils.mPictureBitmap, writes a PNG and closes.
 * Opacity is kept inverted throughout: seek bar progress p means alpha 255 - p.
 */
package com.zenreria.zdzq.activty.picter

import android.graphics.Color
import android.graphics.Typeface
import android.widget.SeekBar
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.zenreria.pickmedialib.ImageUtils
import com.zenreria.zdzq.App
import com.zenreria.zdzq.R
import com.zenreria.zdzq.ad.AdActivity
import com.zenreria.zdzq.adapter.PictureColorAdapter
import com.zenreria.zdzq.adapter.PictureTypefaceAdapter
import com.zenreria.zdzq.util.ThisUtils
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.zero.magicshow.stickers.Sticker
import com.zero.magicshow.stickers.StickerUtils
import com.zero.magicshow.stickers.StickerView
import com.zero.magicshow.stickers.TextSticker

import kotlinx.android.synthetic.main.activity_fun_text.*

import kotlin.concurrent.thread

class TextActivity : AdActivity() {

    private lateinit var typefaceAdapter: PictureTypefaceAdapter
    private lateinit var colorAdapter: PictureColorAdapter

    /**
     * Index of the last typeface the user picked from the list; stays -1 until a pick is made.
     */
    private var clickPosition = -1

    override fun getContentViewId(): Int {
        return R.layout.activity_fun_text
    }

    override fun isStatusTextBlack(): Boolean {
        return false
    }

    override fun init() {
        topBar.setTitle("图片文字")

        //回退按钮
        topBar.addLeftImageButton(R.mipmap.icon_back_white, R.id.qmui_topbar_item_left_back)
            .setOnClickListener { finish() }
        topBar.addRightImageButton(R.mipmap.ic_picture_fun_sure, R.id.topbar_right_btn)
            .setOnClickListener {
                // With no stickers there is nothing to save, so confirm just closes; otherwise the
                // save path runs later in adCloseCallBack.
                if (sticker_view.isNoneSticker) {
                    finish()
                } else {
                    showVideoAd()
                }
            }

        // The bitmap has to be set before this screen opens; returning here keeps the rest of
        // init, including the layout code below, from reading a null bitmap.
        if (ThisUtils.mPictureBitmap == null) {
            finish()
            return
        }

        //加载字体
        typefaceAdapter =
            PictureTypefaceAdapter().apply {
                setOnItemClickListener { adapter, view, position ->
                    if (typefaceAdapter.getBaseCheckPosition() != position) {
                        clickPosition = position
                        typefaceAdapter.updateCheckPosition(clickPosition)

                        val currentSticker = sticker_view.currentSticker
                        if (currentSticker is TextSticker) {
                            currentSticker.setTypeface(typefaceAdapter.getItem(clickPosition))
                            // The new font changes glyph widths, so the sticker is resized to fit
                            // its text before the view redraws.
                            currentSticker.resizeText()
                            sticker_view.invalidate()
                        }
                    }
                }
            }
        // Change animations are turned off so RecyclerView does not cross-fade an item when it is
        // rebound.
        recycler_picture_typeface.layoutManager =
            LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        (recycler_picture_typeface.itemAnimator as SimpleItemAnimator).supportsChangeAnimations =
            false
        recycler_picture_typeface.adapter = typefaceAdapter

        //颜色
        colorAdapter =
            PictureColorAdapter().apply {
                setOnItemClickListener { adapter, view, position ->
                    if (updateCheckPosition(position)) {
                        val currentSticker = sticker_view.currentSticker
                        if (currentSticker is TextSticker) {
                            currentSticker.setTextColor(getItem(position))
                            sticker_view.invalidate()
                        }
                    }
                }
            }
        recycler_picture_color.layoutManager =
            LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        (recycler_picture_color.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        recycler_picture_color.adapter = colorAdapter

        seek_bar_alpha.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar?,
                progress: Int,
                fromUser: Boolean
            ) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            // Opacity is applied when the user releases the thumb, not while dragging; progress 55
            // gives alpha 255 - 55 = 200.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (sticker_view.currentSticker != null) {
                    val sticker = sticker_view.currentSticker as TextSticker
                    sticker.setAlpha(255 - seek_bar_alpha.progress)
                    sticker_view.invalidate()
                }
            }

        })

        sticker_view.setOnCheckStickerListener(object : StickerView.OnCheckStickerListener {
            override fun onCheckedSticker(sticker: Sticker?) {
                if (sticker is TextSticker) {
                    // Selecting a text sticker moves the seek bar to match its alpha, so an alpha
                    // of 200 shows as progress 55.
                    seek_bar_alpha.progress = 255 - sticker.getAlpha()
                }
            }
        })

        qib_add.setOnClickListener {
            showInputTextDialog()
        }


        // The adapters stay empty until loadData posts its lists back to the UI thread.
        loadData()

        // Posting defers this until fl_picture has been laid out, so its width and height are real
        // sizes rather than zero.
        fl_picture.post {
            val layoutParams = iv_picture.layoutParams
            // Scale the bitmap to fit inside fl_picture while keeping its aspect ratio. For
            // example, a 1000x500 bitmap gives ratio 2. In an 800x800 frame (ratio 1), it is larger,
            // so the image becomes 800 wide and 400 high.
            val ratio = ThisUtils.mPictureBitmap.width.toFloat() / ThisUtils.mPictureBitmap.height
            if (ratio > (fl_picture.width.toFloat() / fl_picture.height)) {
                layoutParams.width = fl_picture.width
                layoutParams.height = (fl_picture.width / ratio).toInt()
            } else {
                // Taller case: a 500x1000 bitmap (ratio 0.5) in an 800x800 frame gets height 800
                // and width 800 * 0.5 = 400.
                layoutParams.width = (fl_picture.height * ratio).toInt()
                layoutParams.height = (fl_picture.height)
            }
            iv_picture.layoutParams = layoutParams

            iv_picture.setImageBitmap(ThisUtils.mPictureBitmap)

            // The sticker view takes the image's exact size, so the layer from createBitmap covers
            // the same area as the picture it is combined with.
            val layoutParams2 = sticker_view.layoutParams
            layoutParams2.width = layoutParams.width
            layoutParams2.height = layoutParams.height
            sticker_view.layoutParams = layoutParams2
        }

        showSecondPageAd_TwoBanner(bannerView, bannerView2)
    }

    /**
     * 全屏广告回调
     */
    override fun adCloseCallBack() {
        super.adCloseCallBack()
        // The save steps are posted to run on the UI thread, where the views are touched.
        topBar.post {
            showLoadingC("正在保存...")
            // Locking the stickers stops further edits while the layer is captured and saved.
            sticker_view.isLocked = true

            // The merged result replaces the shared bitmap, so any code that reads
            // ThisUtils.mPictureBitmap afterwards gets the picture with the text on it.
            ThisUtils.mPictureBitmap = ImageUtils.combineBitmap(
                ThisUtils.mPictureBitmap,
                sticker_view.createBitmap()
            )
            // The PNG is written on a worker thread; hiding the loader, the toast and finish go
            // back to the UI thread once the write returns.
            thread {
                ImageUtils.saveBitmapPNG(
                    this@TextActivity,
                    ThisUtils.mPictureBitmap,
                    App.getContext().imgPath
                )
                runOnUiThread {
                    hideLoading()
                    Toast.makeText(this@TextActivity, "保存成功~", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }
    }

    private fun loadData() {
        showLoadingC("")
        // Loading fonts from assets runs off the UI thread behind a loading indicator.
        thread {

            val typefaceList = ArrayList<Typeface>()
            // Typeface.DEFAULT is always entry 0, followed by each file under assets/typeface in
            // listing order; if the listing is null, only the default font is offered.
            typefaceList.add(Typeface.DEFAULT)
            //遍历assets/typeface下的所有文件
            assets.list("typeface")?.forEach {
                println("typeface/${it}")
                typefaceList.add(
                    Typeface.createFromAsset(
                        assets,
                        "typeface/${it}"
                    )
                )
            }

            val colorList = ArrayList<Int>()
            // The palette holds 21 colors: black, white, then the 19 entries below.
            colorList.add(Color.parseColor("#000000"))
            colorList.add(Color.parseColor("#FFFFFF"))
            arrayOf(
                "#f44336",
                "#e91e63",
                "#9c27b0",
                "#673ab7",
                "#3f51b5",
                "#2196f3",
                "#03a9f4",
                "#00bcd4",
                "#009688",
                "#4caf50",
                "#8bc34a",
                "#cddc39",
                "#ffeb3b",
                "#ffc107",
                "#ff9800",
                "#ff5722",
                "#795548",
                "#9e9e9e",
                "#607d8b"
            ).forEach {
                colorList.add(Color.parseColor(it))
            }

            // Both adapters receive their data on the UI thread in one step, after the loader is
            // hidden.
            runOnUiThread {
                hideLoading()

                typefaceAdapter.setNewInstance(typefaceList)
                colorAdapter.setNewInstance(colorList)
            }
        }
    }

    private fun showInputTextDialog() {
        val builder = QMUIDialog.EditTextDialogBuilder(this)
        builder.setTitle("添加文字")
            .setPlaceholder("请输入文字")
            .addAction("取消") { dialog, index -> dialog.dismiss() }
            .addAction(
                "确定"
            ) { dialog, index ->
                val text = builder.editText.text.toString()
                // Empty input keeps the dialog open with a toast; the return leaves only this
                // click handler.
                if (text.isEmpty()) {
                    Toast.makeText(this, "请输入文字！", Toast.LENGTH_SHORT).show()
                    return@addAction
                } else {
                    dialog.dismiss()
                    // The new sticker takes the currently checked color and typeface and the seek
                    // bar's inverted alpha, so new text matches what the panel shows.
                    StickerUtils.addTextSticker(
                        sticker_view,
                        text,
                        colorAdapter.getCheckData(),
                        typefaceAdapter.getCheckData(),
                        255 - seek_bar_alpha.progress
                    )
                }
            }
        builder.show()
    }
}
