/*
 * Shows an edited picture with save and share buttons, copying it into the app's image folder on
 * first use. Both buttons run saveOrShare while mSavePath is empty; mClickView records which
 * button was pressed, so the background copy can end with the matching action. Once mSavePath is
 * set, later clicks reuse that copy and do not copy again.
 */
package com.zenreria.zdzq.activty.picter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast
import com.bumptech.glide.Glide
import com.zenreria.pickmedialib.ImageUtils
import com.zenreria.pickmedialib.MediaUtils
import com.zenreria.zdzq.App
import com.zenreria.zdzq.R
import com.zenreria.zdzq.entity.RefreshMainEvent
import com.zenreria.zdzq.util.FileUtils
import com.zenreria.zdzq.util.ShareUtils
import com.zenreria.zdzq.util.ThisUtils
import kotlin.concurrent.thread
import kotlinx.android.synthetic.main.activity_ps_save.*
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity

class PsSaveActivity : PsBaseActivity() {
    private var mClickView: View? = null
    private var mSavePath: String? = null
    override fun getContentViewId() = R.layout.activity_ps_save

    override fun init() {
        // When initPicture returns true, setup stops here and no buttons get listeners.
        if (initPicture()) {
            return
        }
        topBar.setTitle("保存")
        topBar.addLeftBackImageButton().setOnClickListener {
            finish()
        }
        // The home button also returns RESULT_OK, the same result a save gives.
        topBar.addRightImageButton(R.mipmap.ic_save_home, R.id.top_bar_right_image)
                .setOnClickListener {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
        Glide.with(mContext)
                .load(mPicture)
                .override(ThisUtils.SIZE)
                .into(image)
        qtv_save.setOnClickListener {
            mClickView = it
            // After the first copy, pressing save only returns RESULT_OK and closes.
            if (mSavePath.isNullOrEmpty()) {
                saveOrShare()
            } else {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
        qtv_share.setOnClickListener {
            mClickView = it
            if (mSavePath.isNullOrEmpty()) {
                saveOrShare()
            } else {
                ShareUtils.sharePicture(mContext, mSavePath)
            }
        }
        showSecondPageAd_TwoBanner(bannerView, bannerView2)
    }

    private fun saveOrShare(){
        showLoadingC("正在准备中")
        thread{
            // The copy gets a new name from ImageUtils.getJpgName inside the app's imgPath folder.
            mSavePath = App.getContext().imgPath + "/" + ImageUtils.getJpgName()
            FileUtils.copyFile(mPicture, mSavePath)
            MediaUtils.refreshSystemMedia(mContext, mSavePath)
            runOnUiThread {
                hideLoading()
                // Posted after every completed copy, whichever button started it.
                EventBus.getDefault().post(RefreshMainEvent())
                if (mClickView == qtv_save) {
                    Toast.makeText(this@PsSaveActivity, "保存成功", Toast.LENGTH_SHORT).show()
                    setResult(Activity.RESULT_OK)
                    finish()
                } else {
                    ShareUtils.sharePicture(mContext, mSavePath)
                }
                // Cleared so that the next click sets it again before any new copy.
                mClickView = null
            }
        }
    }

    companion object {
        fun show(context: Context?, picture: String) {
            if (context != null) {
                context.startActivity<PsSaveActivity>(
                        "Picture" to picture
                )
            }
        }

        /**
         * Builds the same "Picture" extra as show but returns the Intent, for callers that start
         * this screen for a result.
         */
        fun showIntent(context: Context?, picture: String): Intent {
            val intent = Intent(context, PsSaveActivity::class.java)
            intent.putExtra("Picture", picture)
            return intent
        }
    }
}
