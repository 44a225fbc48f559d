/*
 * A base for image-editing screens. It reads a picture path from the "Picture" extra and loads it
 * as a Bitmap through Glide while a loading indicator shows. It also provides a launcher that
 * closes this screen when a started screen returns RESULT_OK, and builds a result Intent under the
 * same key. Subclasses must call initPicture before loadPictureBitmap, because loadPictureBitmap
 * reads the lateinit mPicture.
 */
package com.zenreria.zdzq.activty.picter

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.zenreria.zdzq.ad.AdActivity

/**
 * 图片编辑基类，提供图片加载以及保存结果回调功能
 */
abstract class PsBaseActivity : AdActivity() {

    protected lateinit var mPicture: String;
    /**
     * Returns true when the caller should stop: a missing extra becomes an empty string, which
     * finishes the activity.
     */
    protected fun initPicture(): Boolean {
        mPicture=intent.getStringExtra("Picture")?:"";
        if(mPicture.isEmpty()){
            finish();
            return true;
        }
        return false;
    }
    protected fun loadPictureBitmap(success:(Bitmap)->Unit,fail:()->Unit={}){
        showLoadingC("");
        // A CustomTarget created without dimensions asks Glide for the original image size; both
        // the ready and failed paths hide the loading indicator before calling back.
        Glide.with(mContext).asBitmap().load(mPicture).into(object : CustomTarget<Bitmap>(){
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                hideLoading();
                success(resource);
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                super.onLoadFailed(errorDrawable)
                hideLoading();
                fail();
            }

            // This target keeps no reference to the bitmap, so there is nothing to drop when Glide
            // clears it.
            override fun onLoadCleared(placeholder: Drawable?) {
                //do nothing.
            }
        })
    }

    //保存图片跳转监听
    protected lateinit var mSaveTurn:  ActivityResultLauncher<Intent>
    protected fun initSaveTurn() {
        // Any result code other than RESULT_OK leaves this screen open.
        mSaveTurn=registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result:ActivityResult ->
            if(result.resultCode==RESULT_OK){
                finish();
            }
        }
    }
    /**
     * 获取结果Intent
     */
    protected fun loadResultIntent(picture:String): Intent {
        val data=Intent();
        // Uses the same "Picture" key that initPicture reads.
        data.putExtra("Picture",picture);
        return data;
    }
}
