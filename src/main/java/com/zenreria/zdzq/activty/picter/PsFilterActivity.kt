/*
 * Lets the user apply a filter to a picture, then either saves the result as a PNG or hands the
 * filtered bitmap back to the caller. With a "Picture" extra, loadPicture fetches it through
 * Glide, stores it in ThisUtils.pictureBitmap and in the history list, and shows the step buttons.
 * Otherwise the bitmap already in ThisUtils.pictureBitmap is shown. Filters at adapter positions 0
 * to 2 apply at once, while later ones wait in mClickPosition until adCloseCallBack runs after a
 * video ad.
 */
package com.zenreria.zdzq.activty.picter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.zenreria.pickmedialib.ImageUtils
import com.zenreria.zdzq.App
import com.zenreria.zdzq.R
import com.zenreria.zdzq.ad.AdActivity
import com.zenreria.zdzq.adapter.FilterAdapter
import com.zenreria.zdzq.util.ThisUtils
import com.zero.magicshow.core.filter.utils.MagicFilterType
import kotlinx.android.synthetic.main.activity_ps_filter.*
import kotlin.concurrent.thread
import org.jetbrains.anko.startActivity

class PsFilterActivity : AdActivity() {
	private lateinit var mFilterAdapter: FilterAdapter
	private var mJustFilter = false
	private lateinit var mSaveTurn: ActivityResultLauncher<Intent>
	/**
	 * Bitmap history walked by the step buttons; mCurrentPosition indexes the entry on screen.
	 */
	val mRecordBitmap = arrayListOf<Bitmap>()
	var mCurrentPosition = 0
	/**
	 * Filter position waiting for the ad to close; -1 means none is pending.
	 */
	private var mClickPosition = -1
	override fun getContentViewId(): Int = R.layout.activity_ps_filter

	override fun init() {
		topBar.setTitle("滤镜")
		topBar.addLeftImageButton(R.mipmap.icon_back_white, R.id.qmui_topbar_item_left_back)
			.setOnClickListener { finish() }
		topBar.addRightTextButton("保存", R.id.qmui_dialog_edit_right_icon).setOnClickListener { onSureClick() }
		// loadPicture must run first because it sets mJustFilter, which picks the branch below.
		loadPicture()
		if (!mJustFilter) {
			// Without a "Picture" extra the image must already be in ThisUtils; if it is absent
			// there is nothing to filter, so the screen closes.
			if (ThisUtils.pictureBitmap == null) {
				finish()
				return
			}
			showPicture()
		}
		mFilterAdapter = FilterAdapter()
		mFilterAdapter.setOnItemClickListener { adapter, view, position ->
			if (mFilterAdapter.baseCheckPosition == position) return@setOnItemClickListener
			//如果点击的位置是前面的，正常加载
			if (position < 3) {
				mFilterAdapter.updateCheckPosition(position)
				magic_image.setFilter(mFilterAdapter.getItem(position))
			} else {//如果点击的位置是后面的，要展示广告
				// Kept so adCloseCallBack can apply it later; the check mark does not move yet.
				mClickPosition = position
				showVideoAd()
			}
		}
		recycler_filter.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
		(recycler_filter.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
		recycler_filter.adapter = mFilterAdapter
	}

	private fun loadPicture() {
		val picture = intent.getStringExtra("Picture")
		// A null or empty extra both mean the caller supplied the bitmap through ThisUtils.
		mJustFilter = !picture.isNullOrEmpty()
		if (mJustFilter) {
			mSaveTurn = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
				if (it.resultCode == Activity.RESULT_OK) finish()
			}
			showLoadingC("")
			Glide.with(this).asBitmap().load(picture).into(object : CustomTarget<Bitmap>() {
				override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
					hideLoading()
					// The loaded bitmap becomes both the shared picture read by showPicture and
					// entry 0 of the history.
					ThisUtils.pictureBitmap = resource
					mRecordBitmap.add(resource)
					showOp()
					showPicture()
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

	private fun showOp() {
		qib_contrast.visibility = View.VISIBLE
		qib_redo.visibility = View.VISIBLE
		qib_undo.visibility = View.VISIBLE
		// Anchors the picture frame's bottom to the contrast button, so the newly shown buttons
		// sit below it.
		val layoutParams = (fl_picture.layoutParams as ConstraintLayout.LayoutParams).apply {
			bottomToTop = qib_contrast.id
		}
		fl_picture.layoutParams = layoutParams
		qib_redo.isEnabled = false
		qib_undo.isEnabled = false
		qib_redo.setOnClickListener {
			// qib_redo steps toward index 0, disables itself on reaching 0, and re-enables
			// qib_undo.
			--mCurrentPosition
			if (mCurrentPosition == 0) qib_redo.isEnabled = false
			qib_undo.isEnabled = true
			magic_image.setImageBitmap(mRecordBitmap[mCurrentPosition])
			magic_image.refreshDisplay()
		}
		qib_undo.setOnClickListener {
			// qib_undo steps forward. For example, with 3 entries at index 1 it moves to 2 and
			// disables itself, since 2 == size - 1.
			++mCurrentPosition
			if (mCurrentPosition == mRecordBitmap.size - 1) qib_undo.isEnabled = false
			qib_redo.isEnabled = true
			magic_image.setImageBitmap(mRecordBitmap[mCurrentPosition])
			magic_image.refreshDisplay()
		}
		qib_contrast.setOnTouchListener { _, event ->
			if (event.action == MotionEvent.ACTION_DOWN)
				image_original.visibility = View.VISIBLE
			else if (event.action == MotionEvent.ACTION_UP)
				image_original.visibility = View.GONE
			false
		}
	}

	private fun showPicture() {
		magic_image.setZOrderOnTop(false)
		// Posting defers sizing until fl_picture has been laid out, so its width and height are
		// known.
		fl_picture.post {
			val layoutParams = magic_image.layoutParams
			val pictureRatio = ThisUtils.pictureBitmap.width.toFloat() / ThisUtils.pictureBitmap.height
			val frameRatio = fl_picture.width.toFloat() / fl_picture.height
			// Fits the picture inside the frame. A 2000x1000 picture (ratio 2.0) in a 1000x1000
			// frame (ratio 1.0) gets width 1000 and height 500.
			if (pictureRatio > frameRatio) {
				layoutParams.width = fl_picture.width
				layoutParams.height = (fl_picture.width / pictureRatio).toInt()
			} else {
				layoutParams.width = (fl_picture.height * pictureRatio).toInt()
				layoutParams.height = fl_picture.height
			}
			magic_image.layoutParams = layoutParams
			magic_image.setImageBitmap(ThisUtils.pictureBitmap)
			// The original view takes the same size so the comparison overlays exactly.
			val originParams = image_original.layoutParams
			originParams.width = layoutParams.width
			originParams.height = layoutParams.height
			image_original.layoutParams = originParams
			image_original.setImageBitmap(ThisUtils.pictureBitmap)
		}
	}

	private fun onSureClick() {
		if (mJustFilter) {
			if (magic_image.filterType == MagicFilterType.NONE) {
				// With no filter chosen, the current history entry is saved unchanged.
				ThisUtils.saveBitmap = mRecordBitmap[mCurrentPosition]
				ImageUtils.saveBitmapPNG(this, ThisUtils.saveBitmap, App.getContext().imgPath)
				Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show()
				finish()
			} else {
				showLoadingC("正在保存中")
				// commit and the bitmap read run on a worker thread, while history and view
				// updates go back through runOnUiThread.
				thread {
					hideLoading()
					magic_image.commit()
					Thread.sleep(1000)
					runOnUiThread {
						// addRecord makes the committed bitmap the last entry, so mCurrentPosition
						// then points at it.
						addRecord(magic_image.bitmap)
						ThisUtils.saveBitmap = mRecordBitmap[mCurrentPosition]
						ImageUtils.saveBitmapPNG(this, ThisUtils.saveBitmap, App.getContext().imgPath)
						Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show()
						finish()
					}
				}
			}
		} else {
			if (magic_image.filterType == MagicFilterType.NONE) {
				finish()
			} else {
				showLoadingC("正在保存中")
				thread {
					magic_image.commit()
					Thread.sleep(1000)
					// In this mode the result is returned by replacing the shared bitmap and
					// reporting RESULT_OK.
					ThisUtils.pictureBitmap = magic_image.bitmap
					runOnUiThread {
						hideLoading()
						setResult(Activity.RESULT_OK)
						finish()
					}
				}
			}
		}
	}

	fun addRecord(bitmap: Bitmap) {
		// With 4 entries at index 1, this removes entries 2 and 3 before appending, leaving 3
		// entries at index 2.
		if (mCurrentPosition < mRecordBitmap.size - 1) {//丢弃当前位置之后的记录
			val subList = mRecordBitmap.subList(mCurrentPosition + 1, mRecordBitmap.size)
			mRecordBitmap.removeAll(subList)
		}
		mRecordBitmap.add(bitmap)
		mCurrentPosition = mRecordBitmap.size - 1
		qib_redo.isEnabled = true
		qib_undo.isEnabled = false
	}

	override fun adCloseCallBack() {
		super.adCloseCallBack()
		// An ad closing with no filter click pending changes nothing.
		if (mClickPosition == -1) return
		topBar.post {
			mFilterAdapter.updateCheckPosition(mClickPosition)
			magic_image.setFilter(mFilterAdapter.getItem(mClickPosition))
			mClickPosition = -1
		}
	}

	companion object {
		/**
		 * A null context does nothing; picture becomes the "Picture" extra read by loadPicture.
		 */
		fun show(context: Context?, picture: String) {
			if (context != null) {
				context.startActivity<PsFilterActivity>("Picture" to picture)
			}
		}
	}
}
