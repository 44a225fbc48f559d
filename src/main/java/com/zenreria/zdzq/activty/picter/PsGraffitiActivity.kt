/*
 * Lets the user draw over a picture and keep the result. init gets the picture either by loading a
 * path extra through Glide or from the shared ThisUtils.pictureBitmap, sizes the image and the
 * graffiti layer to fit, and wires the color, size, eraser and clear controls to the graffiti
 * view. Saving goes through showVideoAd only when something was painted. After the ad closes,
 * adCloseCallBack merges the drawing into ThisUtils.pictureBitmap, which carries the picture both
 * in and out, and either writes a PNG or returns RESULT_OK.
 */
package com.zenreria.zdzq.activty.picter

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.SeekBar
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.zenreria.pickmedialib.ImageUtils
import com.zenreria.zdzq.App
import com.zenreria.zdzq.R
import com.zenreria.zdzq.ad.AdActivity
import com.zenreria.zdzq.util.ThisUtils
import com.zenreria.zdzq.view.ColorPickerView

import kotlinx.android.synthetic.main.activity_ps_graffiti.*

import org.jetbrains.anko.startActivity

class PsGraffitiActivity : AdActivity() {
    // true when opened with a picture path: the result is saved to the image folder instead of returned
    private var mJustGraffiti = false
    private var mSaveTurn : ActivityResultLauncher<Intent>? = null
    /**
     * Default brush color, which is also the middle entry of color_list until the picker changes
     * it.
     */
    private val mDefaultColor = Color.rgb(0,255,255)

    override fun init() {

        topBar.setTitle("图片涂鸦")
        topBar.addLeftImageButton(R.mipmap.icon_back_white,R.id.qmui_topbar_item_left_back).setOnClickListener {
            finish()
        }
        // If nothing was painted, saving just closes with no ad and no result; otherwise the merge
        // waits for adCloseCallBack.
        topBar.addRightTextButton("保存",R.id.qmui_dialog_edit_right_icon).setOnClickListener {
            if (graffiti.isPaint) {
                showVideoAd()
            }else{
                finish()
            }
        }

        // loadPicture has to run first because it sets mJustGraffiti, which decides whether the
        // shared bitmap must already exist.
        loadPicture()
        if (!mJustGraffiti){
            // Without a path extra the picture must already be in ThisUtils.pictureBitmap; if it
            // is null the activity closes before any control is wired. In the path case initImage
            // runs later, from the Glide callback.
            if (ThisUtils.pictureBitmap == null){
                finish()
                return
            }
            initImage()
        }
        initGraffiti()
        showSecondPageAd_TwoBanner(bannerView, bannerView2)
    }

    /**
     * A null or empty "Picture" extra leaves mJustGraffiti false and does nothing else. Otherwise
     * it shows a loading indicator, loads the path asynchronously as a Bitmap, stores it in the
     * shared field and sizes the views; on failure it only hides the indicator and shows a tip.
     */
    private fun loadPicture(){
        val picture = intent.getStringExtra("Picture")
        mJustGraffiti = !picture.isNullOrEmpty()
        if (mJustGraffiti){
            mSaveTurn = this.registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) { result ->
                if (result.resultCode == RESULT_OK) {
                    finish()
                }
            }
            showLoadingC("")
            Glide.with(this)
                .asBitmap()
                .load(picture)
                .into(object : CustomTarget<Bitmap>(){
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        hideLoading()
                        ThisUtils.pictureBitmap = resource
                        initImage()
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        super.onLoadFailed(errorDrawable)
                        hideLoading()
                        showNormalTip(topBar, "图片错误")
                    }
                })
        }
    }

    private fun initImage(){
        // Posting defers the work until after fl_picture's layout pass, so its width and height
        // can be read.
        fl_picture.post(Runnable {
            var params =  image.layoutParams
            val pictureRatio = ThisUtils.pictureBitmap.width.toFloat() / ThisUtils.pictureBitmap.height.toFloat()
            val pictureContainerRatio = fl_picture.width.toFloat() / fl_picture.height.toFloat()
            // Fits the picture inside the container while keeping its aspect ratio. For example, a
            // 2000x1000 bitmap (ratio 2.0) in a 1000x1500 container (ratio about 0.67) is
            // relatively wider, so it gets width 1000 and height 1000 / 2.0 = 500.
            if (pictureRatio > pictureContainerRatio) {
                params.width = fl_picture.width
                params.height = (params.width / pictureRatio).toInt()
            }else {
                params.width = (pictureRatio * fl_picture.height).toInt()
                params.height = fl_picture.height
            }
            image.layoutParams = params
            image.setImageBitmap(ThisUtils.pictureBitmap)
            // The graffiti layer takes exactly the displayed image size, so its strokes cover the
            // same area as the picture.
            var graffitiViewParams = graffiti.layoutParams
            graffitiViewParams.width = params.width
            graffitiViewParams.height = params.height
            graffiti.layoutParams =  graffitiViewParams
            graffiti.visibility = View.VISIBLE
            graffiti.setColor(mDefaultColor)
        })
    }

    private fun initGraffiti(){
        color_picker.setOnColorPickerChangeListener(object : ColorPickerView.OnColorPickerChangeListener{
            override fun onStartTrackingTouch(picker: ColorPickerView?) {
            }

            // Rebuilds color_list as black, the picked color and white, then applies
            // color_list.color. That is whatever entry color_list reports, which is not
            // necessarily the picked color.
            override fun onColorChanged(picker: ColorPickerView?, color: Int) {
                color_list.setColors(Color.BLACK, color , Color.WHITE)
                graffiti.setColor(color_list.color)
            }

            override fun onStopTrackingTouch(picker: ColorPickerView?) {
            }

        })
        color_list.setColors(Color.BLACK, mDefaultColor , Color.WHITE)
        color_list.setOnColorPickerChangeListener(object : ColorPickerView.OnColorPickerChangeListener{
            override fun onStartTrackingTouch(picker: ColorPickerView?) {
            }

            override fun onColorChanged(picker: ColorPickerView?, color: Int) {
                graffiti.setColor(color)
            }

            override fun onStopTrackingTouch(picker: ColorPickerView?) {
            }

        })
        // Sizes are progress + 5, so progress 0 means size 5. The label follows the drag, but the
        // width is applied only when the drag stops, to the eraser or the brush depending on the
        // current mode.
        sb_size.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                tv_size.text = "${progress + 5}"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (graffiti.isEraser){
                    graffiti.eraserWidth = sb_size.progress.toFloat() + 5
                }else{
                    graffiti.setGraffitiWidth( sb_size.progress.toFloat() + 5)
                }
            }

        })
        qib_clear.setOnClickListener {
            graffiti.reset()
        }
        // Switching mode sets the seek bar to that mode's stored width minus 5, undoing the +5
        // offset, so each mode keeps its own size. This updates the label through
        // onProgressChanged but does not reach onStopTrackingTouch.
        rg_graffiti.setOnCheckedChangeListener { group, checkedId ->
            when(checkedId){
                R.id.rb_graffiti1 ->{
                    color_picker.visibility = View.VISIBLE
                    color_list.visibility = View.VISIBLE
                    graffiti.isEraser = false
                    sb_size.progress = graffiti.graffitiWidth.toInt() - 5
                }
                R.id.rb_graffiti2 ->{
                    color_picker.visibility = View.INVISIBLE
                    color_list.visibility = View.INVISIBLE
                    graffiti.isEraser = true
                    sb_size.progress = graffiti.eraserWidth.toInt() - 5
                }
            }
        }

    }

    /**
     * Runs once the video ad started by the save button closes, with the work posted to topBar.
     * Both branches merge graffiti.paintBit onto the shared picture. The path branch saves it as a
     * PNG to App's imgPath and shows a toast. The other branch leaves the merged bitmap in
     * ThisUtils.pictureBitmap and sets RESULT_OK.
     */
    override fun adCloseCallBack() {
        super.adCloseCallBack()
        topBar.post(Runnable {
            if (mJustGraffiti){
                ThisUtils.pictureBitmap = ImageUtils.combineBitmap(ThisUtils.pictureBitmap, graffiti.paintBit)
                ImageUtils.saveBitmapPNG(this, ThisUtils.pictureBitmap,App.getContext().imgPath)
                Toast.makeText(this, "保存成功",Toast.LENGTH_SHORT).show()
                finish()
            }else{
                ThisUtils.pictureBitmap = ImageUtils.combineBitmap(ThisUtils.pictureBitmap, graffiti.paintBit)
                setResult(RESULT_OK)
                finish()
            }
        })
    }

    companion object {
        /**
         * Passing a non-empty path as "Picture" puts the activity in save-to-file mode. A null
         * context starts nothing.
         */
        fun show(context: Context?, picture : String) {
            context?.startActivity<PsGraffitiActivity>(
                "Picture" to picture,
            )
        }
    }

    override fun getContentViewId(): Int {
        return  R.layout.activity_ps_graffiti
    }
}
