/*
 * Shows the picture held in ThisUtils.mPictureBitmap on an editing screen, lets the user add
 * stickers from a bottom panel, and saves the picture merged with its stickers as a JPG. init
 * closes the screen if there is no picture; otherwise it sizes the image and sticker layers and
 * sets up both lists. The confirm button only shows a video ad; once the ad closes,
 * adCloseCallBack posts onSureClick, which merges and saves on a worker thread. Whether the panel
 * is open is tracked by fl_sticker's visibility together with the type adapter's check position,
 * and hideSticker resets both.
 */
package com.zenreria.zdzq.activty.picter

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.zenreria.pickmedialib.ImageUtils
import com.zenreria.zdzq.App
import com.zenreria.zdzq.R
import com.zenreria.zdzq.ad.AdActivity
import com.zenreria.zdzq.adapter.StickerAdapter
import com.zenreria.zdzq.adapter.StickerTypeAdapter
import com.zenreria.zdzq.decoration.GridSpaceItemDecoration
import com.zenreria.zdzq.util.ThisUtils
import com.qmuiteam.qmui.util.QMUIDirection
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.util.QMUIViewHelper
import com.zero.magicshow.stickers.StickerUtils
import kotlinx.android.synthetic.main.activity_ps_sticker.*
import kotlin.concurrent.thread

class PsStickerActivity : AdActivity() {

    private lateinit var mStickerTypeAdapter: StickerTypeAdapter
    private lateinit var mStickerAdapter: StickerAdapter

    override fun init() {
        // With no picture there is nothing to edit, so the screen closes before any setup; the !!
        // on showPicture's argument depends on this check.
        if (ThisUtils.mPictureBitmap == null) {
            finish()
            return
        }
        topBar.setTitle("贴纸")
        topBar.addLeftImageButton(R.mipmap.icon_back_white, R.id.top_bar_left_image).setOnClickListener {
            finish()
        }
        topBar.addRightImageButton(R.mipmap.ic_picture_fun_sure, R.id.top_bar_right_image).setOnClickListener {
            // Saving does not start here; it starts from adCloseCallBack after the ad is closed.
            showVideoAd()
        }
        showPicture(ThisUtils.mPictureBitmap!!)
        initSticker()
        showSecondPageAd_TwoBanner(bannerView, bannerView2)
    }

    override fun adCloseCallBack() {
        super.adCloseCallBack()
        // Posting queues onSureClick on the UI thread to run after this callback returns, not
        // inside it.
        topBar.post { onSureClick() }
    }

    // Fits the image into fl_picture keeping its aspect ratio; the sticker layer gets the same size.
    private fun showPicture(resource: Bitmap) {
        // Posting waits until fl_picture has been laid out, so its width and height are set before
        // they are read.
        fl_picture.post {
            val params = image.layoutParams
            val scale: Float = resource.width.toFloat() / resource.height
            // A 2000x1000 bitmap (scale 2.0) in a 1000x1500 frame (ratio about 0.67) takes this
            // branch and is shown at 1000x500, filling the width.
            if (scale > fl_picture.width.toFloat() / fl_picture.height) {
                params.width = fl_picture.width
                params.height = (fl_picture.width / scale).toInt()
            } else {
                params.width = (fl_picture.height * scale).toInt()
                params.height = fl_picture.height
            }
            image.layoutParams = params
            image.setImageBitmap(resource)

            // Giving the sticker layer the image's size makes it cover exactly the visible
            // picture.
            val params2: ViewGroup.LayoutParams = sticker.layoutParams
            params2.width = params.width
            params2.height = params.height
            sticker.layoutParams = params2
        }
    }

    private fun initSticker() {
        mStickerTypeAdapter = StickerTypeAdapter()
        mStickerTypeAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(quickAdapter: BaseQuickAdapter<*, *>, clickedView: View, position: Int) {
                // Tapping the type that is already selected works as a toggle and closes the
                // panel.
                if (mStickerTypeAdapter.baseCheckPosition == position) {
                    hideSticker()
                    return
                }
                mStickerTypeAdapter.updateCheckPosition(position)
                // Only position 0 loads a sticker list; other positions change the checked type
                // but keep the current list.
                when (position) {
                    0 -> mStickerAdapter.setNewInstance(ThisUtils.getSticker())
                }
                // The slide-in runs only when the panel is hidden, so switching types while it is
                // open does not animate again.
                if (fl_sticker.visibility != View.VISIBLE) {
                    QMUIViewHelper.slideIn(
                        fl_sticker,
                        200,
                        null,
                        true,
                        QMUIDirection.BOTTOM_TO_TOP
                    )
                }
            }
        })
        recycler_sticker_type.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        (recycler_sticker_type.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        recycler_sticker_type.adapter = mStickerTypeAdapter

        mStickerAdapter = StickerAdapter()
        mStickerAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(quickAdapter: BaseQuickAdapter<*, *>, clickedView: View, position: Int) {
                // The tapped sticker is placed on the sticker layer above the image.
                StickerUtils.addSticker(sticker, mStickerAdapter.getItem(position))
            }
        })
        recycler_sticker.layoutManager = GridLayoutManager(this, 5)
        // The span count of 5 here must match the grid's 5 columns for the 2dp spacing to line up.
        recycler_sticker.addItemDecoration(GridSpaceItemDecoration(5, QMUIDisplayHelper.dp2px(mContext, 2), QMUIDisplayHelper.dp2px(mContext, 2)))
        recycler_sticker.adapter = mStickerAdapter

        qib_fold.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                hideSticker()
            }
        })
    }

    // Returns true when the sticker panel was already hidden, false when it has just been closed.
    private fun hideSticker(): Boolean {
        if (fl_sticker.visibility == View.VISIBLE) {
            // A check position of -1 clears the selection, so the next tap on any type opens the
            // panel again.
            mStickerTypeAdapter.updateCheckPosition(-1)
            QMUIViewHelper.slideOut(
                fl_sticker,
                200,
                null,
                true,
                QMUIDirection.TOP_TO_BOTTOM
            )
            return false
        }
        return true
    }

    private fun onSureClick() {
        // If no sticker was added there is nothing to merge, so the screen just closes.
        if (sticker.isNoneSticker()) {
            finish()
            return
        }
        // The sticker layer is locked before it is rendered into a bitmap.
        sticker.setLocked(true)
        showLoadingC("")
        // Combining and writing the JPG run off the UI thread; only hiding the loader, the toast
        // and finish go back through runOnUiThread. A failed write keeps the screen open.
        thread {
            val resource: Bitmap =
                ImageUtils.combineBitmap((image.drawable as BitmapDrawable).bitmap, sticker.createBitmap())
            val path: String? = ImageUtils.saveBitmapJPG(mContext, resource, App.getContext().imgPath)
            Log.d("TAG", "path:$path")
            runOnUiThread {
                hideLoading()
                Toast.makeText(this, if (path != null) "保存成功~" else "保存失败~", Toast.LENGTH_SHORT).show()
                if (path != null) finish()
            }
        }
    }

    override fun doOnBackPressed() {
        // Back first closes an open sticker panel; only a press while it is hidden leaves the
        // screen.
        if (hideSticker()) {
            super.doOnBackPressed()
        }
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_ps_sticker
    }
}
