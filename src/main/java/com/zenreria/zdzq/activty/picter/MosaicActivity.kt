/*
 * Applies a mosaic to the bitmap shared through ThisUtils.mPictureBitmap and saves the result.
 * Confirming with no mosaic drawn just closes the screen. When a mosaic has been drawn, confirming
 * shows a video ad, and saving happens only in adCloseCallBack: it copies the edited bitmap back
 * into the shared field, writes it as a PNG on a background thread, then finishes on the UI
 * thread.
 */
package com.zenreria.zdzq.activty.picter

import android.widget.Toast
import com.zenreria.pickmedialib.ImageUtils
import com.zenreria.zdzq.App
import com.zenreria.zdzq.R
import com.zenreria.zdzq.ad.AdActivity
import com.zenreria.zdzq.util.ThisUtils
import com.qmuiteam.qmui.alpha.QMUIAlphaTextView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.zero.magicshow.widget.MosaicView
import kotlin.concurrent.thread

class MosaicActivity :AdActivity(){
    override fun getContentViewId(): Int {
        return R.layout.activity_fun_mosaic;
    }

    override fun isStatusTextBlack(): Boolean {
        return false
    }
    override fun init() {
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("马赛克");
        findViewById<QMUITopBarLayout>(R.id.topBar).addLeftImageButton(R.mipmap.icon_back_white,R.id.qmui_topbar_item_left_back).setOnClickListener {
            finish();
        }
        findViewById<QMUITopBarLayout>(R.id.topBar).addRightImageButton(R.mipmap.ic_picture_fun_sure,R.id.topbar_right_btn).setOnClickListener {
            if(findViewById<MosaicView>(R.id.mosaic_view).isMosaic()){
                showVideoAd();
            }else{
                finish();
            }
        }
        // The top bar buttons are already wired by this point; with no shared bitmap the screen
        // closes instead of opening an empty editor.
        if(ThisUtils.mPictureBitmap==null){
            finish();
            return;
        }
        findViewById<QMUIAlphaTextView>(R.id.qtv_undo).setOnClickListener {
            findViewById<MosaicView>(R.id.mosaic_view).undo();
        }
        findViewById<QMUIAlphaTextView>(R.id.qtv_clear).setOnClickListener {
            findViewById<MosaicView>(R.id.mosaic_view).clear();
        }
        findViewById<MosaicView>(R.id.mosaic_view).setImageBitmap(ThisUtils.mPictureBitmap);
    }
    override fun adCloseCallBack() {
        super.adCloseCallBack()
        findViewById<QMUITopBarLayout>(R.id.topBar).post(Runnable {
            // This overwrites the shared bitmap, so later readers of ThisUtils.mPictureBitmap get
            // the mosaic result.
            ThisUtils.mPictureBitmap=findViewById<MosaicView>(R.id.mosaic_view).getImageBitmap();
            showLoadingC("正在保存...")
            // The file write runs off the main thread; the loading dialog is hidden and the
            // activity finished only after saveBitmapPNG returns.
            thread {
                ImageUtils.saveBitmapPNG(this@MosaicActivity,ThisUtils.mPictureBitmap,App.getContext().imgPath);
                runOnUiThread(Runnable {
                    hideLoading();
                    Toast.makeText(this@MosaicActivity, "保存成功~", Toast.LENGTH_SHORT).show();
                    finish();
                })
            }
        })
    }
}
