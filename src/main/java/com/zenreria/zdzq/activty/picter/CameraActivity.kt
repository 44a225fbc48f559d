/*
 * Runs a camera screen whose preview view is created only after camera and storage permissions are
 * granted, either straight from the request in init or on return from the system settings screen.
 * The aspect ratio, countdown, lens and filter choices are read from one SharedPreferences file
 * and written back to it, so the next visit opens with the last settings. A shutter tap, or the
 * end of the countdown, asks the camera engine for a picture. The capture callback saves it as a
 * JPG in the app's temp path, opens PsSaveActivity with that path, posts a RefreshMainEvent and
 * closes this screen. Most controls first hide the filter strip through switchFilter(false).
 */
package com.zenreria.zdzq.activty.picter

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.hjq.permissions.XXPermissions
import com.zenreria.pickmedialib.ImageUtils
import com.zenreria.zdzq.App
import com.zenreria.zdzq.R
import com.zenreria.zdzq.ad.AdActivity
import com.zenreria.zdzq.adapter.CameraFilterAdapter
import com.zenreria.zdzq.entity.RefreshMainEvent
import com.zenreria.zdzq.util.MyPermissionsUtils
import com.zenreria.zdzq.util.SharedPreferencesUtils
import com.qmuiteam.qmui.skin.QMUISkinManager
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.popup.QMUIPopups
import com.qmuiteam.qmui.widget.popup.QMUIQuickAction
import com.zero.magicshow.common.iface.InitFilterListener
import com.zero.magicshow.common.iface.TakePhotoListener
import com.zero.magicshow.core.camera.CameraEngine2
import com.zero.magicshow.core.filter.utils.MagicFilterType
import com.zero.magicshow.core.widget.MagicCameraView2
import com.zero.magicshow.widget.CountdownView
import kotlinx.android.synthetic.main.activity_camera.*
import org.greenrobot.eventbus.EventBus

/**
 * 相机
 */
class CameraActivity : AdActivity() {

    /**
     * Name of the preferences file that holds every key below.
     */
    private val cameraSp = "sp_camear"
    private val cameraSize = "camera_size"
    /**
     * Stored size code: 0 is 9:16, 2 is 3:4 and 3 is 1:1, matching the three popup actions in
     * updateSize.
     */
    private var mSizeType = 0
    private val cameraCountDown = "camera_count_down"
    /**
     * Countdown length in seconds. updateCountDown only ever sets 0 or 3.
     */
    private var mCountDown = 0
    /**
     * Stays null until the runnable posted by permissionSuc runs, so every earlier use through ?.
     * does nothing.
     */
    private var mCameraView2: MagicCameraView2? = null
    private lateinit var mSpUtils: SharedPreferencesUtils
    /**
     * Stores the inverse of switchCamera's result. permissionSuc reads it with a default of true,
     * so the first launch uses the back camera.
     */
    val cameraIsBack = "camera_is_back"
    val cameraFilter = "camera_filter"

    private lateinit var mFilterAdapter: CameraFilterAdapter


    override fun getContentViewId(): Int = R.layout.activity_camera

    /**
     * cameraConfig must run before initFilter, because it creates mSpUtils, which initFilter reads
     * at once.
     */
    override fun init() {
        showSecondPageAd_TwoBanner(bannerView, bannerView2)

        cameraConfig()
        initFilter()
        initClickListener()


        MyPermissionsUtils.requestPermissionsTurn(mActivity, "是否授权存储权限和相机权限，用于拍照时所用", object : MyPermissionsUtils.HavePermissionListener {
            override fun havePermission() {
                permissionSuc()
            }
        }, Manifest.permission.CAMERA, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
    }

    private fun cameraConfig() {
        mSpUtils = SharedPreferencesUtils(this, cameraSp)
        mSizeType = mSpUtils.getValue(cameraSize, mSizeType)
        // Code 0 matches no branch, so the container keeps its layout from XML rather than going
        // through size916.
        when (mSizeType) {
            3 -> size(1, 1, R.mipmap.ic_camera_size3)
            2 -> size(3, 4, R.mipmap.ic_camera_size2)
        }

        mCountDown = mSpUtils.getValue(cameraCountDown, mCountDown)
        // Only 3 restores the label. With 0 the countdown view is left as inflated.
        if (mCountDown == 3) {
            count_down.setSecond(mCountDown.toString())
        }


        // On each press this hides the filter strip, draws a focus rectangle at the touch point
        // and asks the engine to focus there, then clears the rectangle when focusing completes.
        // Returning false leaves the event unconsumed.
        fl_camera.setOnTouchListener { _, event ->

            if (event.action == MotionEvent.ACTION_DOWN) {
                switchFilter(false)
                mCameraView2?.let { view ->
                    camera_focus_view.setTouchFoucusRect(event.x, event.y)
                    mCameraView2?.cameraEngine2?.let {
                        it.clickFocus(camera_focus_view.width, camera_focus_view.height, event.x, event.y, object : CameraEngine2.OnFocusCompleteListener {
                            override fun OnFocusComplete() {
                                camera_focus_view.disDrawTouchFocusRect()
                            }

                        })
                    }
                }
            }

            return@setOnTouchListener false
        }

    }

    private fun initFilter() {
        // -1 means the original, unfiltered image. Any other value is an adapter position saved by
        // the item click below.
        val filterSp = mSpUtils.getValue(cameraFilter, -1)
        mFilterAdapter = CameraFilterAdapter(filterSp)
        mFilterAdapter.setOnItemClickListener { _, _, position ->
            if (!mFilterAdapter.updateCheckPosition(position)) {
                return@setOnItemClickListener
            }
            mCameraView2?.setFilter(mFilterAdapter.getItem(position))
            qiv2_filter_original_check.visibility = View.GONE
            mSpUtils.putValue(cameraFilter, position)
        }
        recycler_camera_filter.apply {
            layoutManager = LinearLayoutManager(this@CameraActivity, LinearLayoutManager.HORIZONTAL, false)
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            adapter = mFilterAdapter
        }
        // A stored filter hides the check mark on the original button, so only the adapter shows
        // the selection.
        if (filterSp != -1) {
            qiv2_filter_original_check.visibility = View.GONE
        }
        // The original button clears the adapter selection, removes the filter and stores -1, the
        // same value initFilter treats as no filter.
        qiv2_filter_original.setOnClickListener {
            qiv2_filter_original_check.visibility = View.VISIBLE
            mFilterAdapter.updateCheckPosition(-1)
            mCameraView2?.setFilter(MagicFilterType.NONE)
            mSpUtils.putValue(cameraFilter, -1)
        }
    }


    /**
     * setRatio takes height over width, here 16/9 ≈ 1.78, to match the container's 9:16 dimension
     * ratio.
     */
    private fun size916() {
        mCameraView2?.setRatio(16f / 9)
        fl_camera_container.layoutParams = (fl_camera_container.layoutParams as ConstraintLayout.LayoutParams).apply {
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            // Unsetting the bottom constraint lets the 9:16 container hang from the top instead of
            // being centred like the other sizes.
            bottomToBottom = ConstraintLayout.LayoutParams.UNSET
            dimensionRatio = "9:16"
            height = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
        }
        qib_size.setImageResource(R.mipmap.ic_camera_size1)
    }

    /**
     * setRatio gets height over width while the container gets "W:H". For example, size(3, 4, …)
     * gives setRatio(1.333) and "3:4", and size(1, 1, …) gives 1.0 and "1:1". Both top and bottom
     * are tied to the parent, so the box is centred.
     */
    private fun size(ratioW: Int, ratioH: Int, icon: Int) {
        mCameraView2?.setRatio(ratioH.toFloat() / ratioW)
        fl_camera_container.layoutParams = (fl_camera_container.layoutParams as ConstraintLayout.LayoutParams).apply {
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            dimensionRatio = "$ratioW:$ratioH"
            height = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
        }
        qib_size.setImageResource(icon)
    }


    private fun initClickListener() {
        qib_size.setOnClickListener {
            updateSize()
        }
        qib_count_down.setOnClickListener {
            updateCountDown()
        }
        // The countdown started by takePhoto ends here, and its finish triggers the actual
        // capture.
        count_down.setListener(object : CountdownView.Listener {
            override fun onFinish() {
                mCameraView2?.cameraEngine2?.takePicture()
            }

        })
        qib_flash.setOnClickListener {
            switchFlash()
        }
        qib_switch.setOnClickListener {
            switchCamera()
        }

        qib_back.setOnClickListener {
            doOnBackPressed()
        }
        qib_take_photo.setOnClickListener {
            takePhoto()
        }

        qib_filter.setOnClickListener {
            switchFilter(cl_filter.visibility != View.VISIBLE)
        }
        //网格
        grid.setOnClickListener {
            // Toggles the grid overlay between shown and gone.
            iv_wg.visibility = if (iv_wg.visibility == View.GONE) View.VISIBLE else View.GONE
        }
    }

    /**
     * 更新拍摄器尺寸 [0 9:16][2 3:4][3 1:1]
     */
    private fun updateSize() {
        switchFilter(false)
        // Each of the three actions dismisses the popup and ignores a pick of the size already in
        // use. Otherwise it stores the new code in mSizeType and the preferences, then lays out
        // the container again.
        QMUIPopups.quickAction(mContext, QMUIDisplayHelper.dp2px(mContext, 60), QMUIDisplayHelper.dp2px(mContext, 70))
                .apply {
                    borderColor(Color.WHITE)
                    bgColor(Color.WHITE)
                    radius(QMUIDisplayHelper.dp2px(mContext, 5))
                    skinManager(QMUISkinManager.defaultInstance(mContext))
                    shadow(false)
                    addAction(QMUIQuickAction.Action()
                            .icon(R.mipmap.ic_camera_size1)
                            .onClick { quickAction, action, pos ->
                                quickAction.dismiss()
                                if (mSizeType == 0) {
                                    return@onClick
                                }
                                mSizeType = 0
                                mSpUtils.putValue(cameraSize, mSizeType)

                                size916()
                            }
                    )
                    addAction(QMUIQuickAction.Action()
                            .icon(R.mipmap.ic_camera_size2)
                            .onClick { quickAction, action, pos ->
                                quickAction.dismiss()
                                if (mSizeType == 2) {
                                    return@onClick
                                }
                                mSizeType = 2
                                mSpUtils.putValue(cameraSize, mSizeType)

                                size(3, 4, R.mipmap.ic_camera_size2)
                            }
                    )
                    addAction(QMUIQuickAction.Action()
                            .icon(R.mipmap.ic_camera_size3)
                            .onClick { quickAction, action, pos ->
                                quickAction.dismiss()
                                if (mSizeType == 3) {
                                    return@onClick
                                }
                                mSizeType = 3
                                mSpUtils.putValue(cameraSize, mSizeType)

                                size(1, 1, R.mipmap.ic_camera_size3)
                            }
                    )
                    show(qib_size)

                }

    }

    private fun updateCountDown() {
        switchFilter(false)
        // Toggles between off (0, with the label cleared through an empty string) and three
        // seconds, and saves each change.
        if (mCountDown == 0) {
            mCountDown = 3
            count_down.setSecond("3")
            mSpUtils.putValue(cameraCountDown, mCountDown)


        } else {
            mCountDown = 0
            count_down.setSecond("")
            mSpUtils.putValue(cameraCountDown, mCountDown)


        }
    }

    /**
     * 闪光灯
     */
    private fun switchFlash() {
        switchFilter(false)

        // The engine's return value becomes the button state. Before the camera view exists, the
        // elvis yields false, so flash stays shown as off.
        qib_flash.isSelected = mCameraView2?.cameraEngine2?.switchFlash(!qib_flash.isSelected)
                ?: false
        if (qib_flash.isSelected) {
            qib_flash.setImageResource(R.mipmap.ic_camera_flash)
        } else {
            qib_flash.setImageResource(R.mipmap.ic_camera_flash_f)
        }

    }

    //切换摄像头
    private fun switchCamera() {
        // With flash on, performClick runs switchFlash, which asks the engine for flash off and
        // also hides the filter strip. Otherwise the strip is hidden directly. If no camera view
        // exists, isFront is false and "back" is stored.
        if (qib_flash.isSelected) {
            qib_flash.performClick()
        } else {
            switchFilter(false)
        }
        val isFront = mCameraView2?.switchCamera() ?: false
        mSpUtils.putValue(cameraIsBack, !isFront)

    }

    /**
     * 拍照
     */
    private fun takePhoto() {
        switchFilter(false)

        // The shutter stays unclickable until the onTakePhoto callback makes it clickable again,
        // which blocks overlapping captures.
        qib_take_photo.isClickable = false
        // A positive countdown hands the capture to the CountdownView, whose onFinish calls
        // takePicture.
        if (mCountDown > 0) {
            count_down.downSecond(mCountDown)
        } else {
            mCameraView2?.cameraEngine2?.takePicture()
        }

    }


    /**
     * 开关滤镜
     */
    fun switchFilter(isSwitch: Boolean) {
        if (isSwitch) {
            cl_filter.visibility = View.VISIBLE
        } else {
            cl_filter.visibility = View.GONE
        }
    }

    /**
     * Called on return from the system permission screen. The camera is built only if both
     * permissions are now granted.
     */
    override fun turnSystemPermissionBack() {
        super.turnSystemPermissionBack()
        if (XXPermissions.isGranted(this, Manifest.permission.CAMERA, Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
            permissionSuc()
        }
    }

    private fun permissionSuc() {
        // Posting waits until the container has been laid out, so fl_camera has a measured height
        // and width. removeAllViews keeps only one camera view if this runs more than once.
        fl_camera_container.post(Runnable {
            fl_camera.removeAllViews()
            mCameraView2 = MagicCameraView2(this)
            mCameraView2?.setZOrderOnTop(false)
            //设置占满
            mCameraView2?.setRatio(fl_camera.height.toFloat() / fl_camera.width)

            mCameraView2?.setIsBackCamera(mSpUtils.getValue(cameraIsBack, true))
            mCameraView2?.setInitFilterListener(object : InitFilterListener {
                // Once the camera view's filters are ready, this reapplies the stored adapter
                // position. A value of -1 leaves the image unfiltered.
                override fun onInitFilter() {
                    val initFilter = mSpUtils.getValue(cameraFilter, -1)
                    if (initFilter != -1) {
                        mCameraView2?.setFilter(mFilterAdapter.getItem(initFilter))
                    }
                }

            })
            mCameraView2?.setTakePhotoListener(object : TakePhotoListener {
                // The UI steps are wrapped in runOnUiThread, while the JPG save runs directly on
                // whatever thread delivers this callback, between the two UI blocks.
                override fun onTakePhoto(bitmap: Bitmap?) {
                    runOnUiThread {
                        qib_flash.isSelected = false
                        qib_flash.setImageResource(R.mipmap.ic_camera_flash_f)
                    }
                    val savePath = ImageUtils.saveBitmapJPG(this@CameraActivity, bitmap, App.getContext().cacheTempPath)
                    runOnUiThread {
                        qib_take_photo.isClickable = true
                        // With a countdown in use, its label is reset to the full length for
                        // display.
                        if (mCountDown > 0) {
                            count_down.setSecond(mCountDown.toString())
                        }

                        // The saved path goes to PsSaveActivity before this screen finishes, and
                        // the main screen is told to refresh through EventBus.
                        PsSaveActivity.show(this@CameraActivity, savePath)
                        EventBus.getDefault().post(RefreshMainEvent())

                        finish()
                    }
                }
            })
            fl_camera.addView(mCameraView2)
        })
    }

    /**
     * Back first closes an open filter strip. Only when the strip is hidden does back leave the
     * screen.
     */
    override fun doOnBackPressed() {
        if (cl_filter.visibility == View.VISIBLE) {
            switchFilter(false)
        } else {
            super.doOnBackPressed()
        }
    }

}
