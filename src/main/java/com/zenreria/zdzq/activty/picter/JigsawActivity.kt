/*
 * Builds a photo collage from a list of picked images, lets the user edit it, and saves the
 * rendered result as a PNG image. The companion's show passes a layout type, piece size, theme id
 * and a media list as extras. init checks these extras, builds the layout with PuzzleUtils and
 * loads every image with Glide once the view has it. It also wires one seek bar that edits either
 * line size or corner radius, plus two colour pickers for the background. The confirm button asks
 * for storage permission and shows a video ad, and adCloseCallBack then posts save, which draws
 * the view into a bitmap and closes the screen.
 */
package com.zenreria.zdzq.activty.picter

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.zenreria.pickmedialib.ImageUtils
import com.zenreria.pickmedialib.MediaModel
import com.zenreria.pickmedialib.PickerMediaContract
import com.zenreria.pickmedialib.PickerMediaParameter
import com.zenreria.zdzq.App
import com.zenreria.zdzq.R
import com.zenreria.zdzq.ad.AdActivity
import com.zenreria.zdzq.util.MyPermissionsUtils
import com.zenreria.zdzq.util.ThisUtils
import com.zenreria.zdzq.view.ColorPickerView
import com.xiaopo.flying.puzzle.DegreeSeekBar
import com.xiaopo.flying.puzzle.PuzzleLayout
import com.xiaopo.flying.puzzle.PuzzleUtils

import kotlinx.android.synthetic.main.activity_jigsaw.*

import org.jetbrains.anko.startActivity

class JigsawActivity : AdActivity(), View.OnClickListener {
    /**
     * Starting background colour, applied in initListener both to puzzle_view and as the middle
     * stop of color_list.
     */
    private val mDefaultColor: Int = Color.rgb(0, 255, 255)
    /**
     * Registered in initListener, and its callback closes this screen only when the launched
     * activity returns RESULT_OK.
     */
    private lateinit var mSaveTurn: ActivityResultLauncher<Intent>
    /**
     * Set in init only when the extras are valid; loadPicture reads its areaCount to know when
     * every image callback has arrived.
     */
    private lateinit var mPuzzleLayout: PuzzleLayout
    /**
     * Registered in init's valid branch and launched by qtv_puzzle1 to pick one picture that
     * replaces the selected piece.
     */
    private lateinit var mPickerPicture: ActivityResultLauncher<PickerMediaParameter>

    companion object {
        private const val paramsType = "Type"
        private const val paramsPieceSize = "PieceSize"
        private const val paramsThemeId = "ThemeId"
        private const val paramsMediaModel = "MediaModel"
        // The four keys are read back in init, where -1 marks a missing int, and an empty or
        // missing model list makes the activity finish at once; a null context starts nothing.
        fun show(
            context: Context?,
            type: Int,
            pieceSize: Int,
            themeId: Int,
            model: ArrayList<MediaModel>
        ) {
            context?.startActivity<JigsawActivity>(
                paramsType to type,
                paramsPieceSize to pieceSize,
                paramsThemeId to themeId,
                paramsMediaModel to model
            )
        }
    }

    override fun init() {
        topBar.setTitle("快速拼图")
        topBar.addLeftBackImageButton().setOnClickListener {
            finish()
        }
        topBar.addRightImageButton(
            R.mipmap.ic_picture_fun_sure,
            R.id.topbar_right_btn
        ).setOnClickListener {
            // Saving is not done here: once permission is held the video ad is shown, and save
            // runs from adCloseCallBack.
            MyPermissionsUtils.requestPermissionsTurn(this, "是否授权存储权限，用于文件保存", object :
                MyPermissionsUtils.HavePermissionListener {
                override fun havePermission() {
                    showVideoAd()
                }

            }, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        }
        //启动类型
        val type = intent.getIntExtra(paramsType, -1)
        val pieceSize = intent.getIntExtra(paramsPieceSize, -1)
        //拼图布局ID
        val themeId = intent.getIntExtra(paramsThemeId, -1)
        //拼图路径
        val paths: ArrayList<MediaModel>? = intent.getParcelableArrayListExtra(paramsMediaModel)
        // Any missing extra ends the screen before the launchers, layout or listeners are set up,
        // so those lateinit fields stay unset on this path.
        if (paths.isNullOrEmpty() || type == -1 || pieceSize == -1 || themeId == -1) {
            finish()
        } else {
            showSecondPageAd_TwoBanner(bannerView, bannerView2)
            mPickerPicture =
                registerForActivityResult(PickerMediaContract()) { result ->
                    if (result.isPicker) {
                        // Only the first picked item is used, and replace swaps the bitmap of the
                        // piece that was selected when qtv_puzzle1 launched the picker.
                        Glide.with(this)
                            .asBitmap()
                            .load(result.resultData[0].path)
                            .into(object : CustomTarget<Bitmap>() {
                                override fun onResourceReady(
                                    resource: Bitmap,
                                    transition: Transition<in Bitmap>?
                                ) {
                                    puzzle_view.replace(resource, "")
                                }

                                override fun onLoadCleared(placeholder: Drawable?) {
                                }

                            })
                    }
                }
            mPuzzleLayout = PuzzleUtils.getPuzzleLayout(type, pieceSize, themeId)
            puzzle_view.setPuzzleLayout(mPuzzleLayout)
            // Loading is posted to the view's queue so it runs after this init pass, once the
            // layout has been set on puzzle_view.
            puzzle_view.post {
                loadPicture(paths)
            }
            // The bar starts in line-size mode with a range of 0 to 30, matching what qtv_puzzle5
            // sets when selected.
            degree_seek_bar.setCurrentDegrees(puzzle_view.lineSize)
            degree_seek_bar.setDegreeRange(0, 30)
            degree_seek_bar.setScrollingListener(object : DegreeSeekBar.ScrollingListener {
                override fun onScrollStart() {

                }

                // Negative values are clamped to 0. In line mode, a value of 0 turns off both
                // inner and outer lines, and 5 draws them 5 wide. If neither qtv_puzzle5 nor
                // qtv_puzzle6 is selected, scrolling changes nothing.
                override fun onScroll(currentDegrees: Int) {
                    var degrees = currentDegrees
                    if (degrees < 0) {
                        degrees = 0
                    }
                    if (qtv_puzzle5.isSelected) {
                        puzzle_view.setNeedDrawLine(degrees > 0)
                        puzzle_view.setNeedDrawOuterLine(degrees > 0)
                        puzzle_view.lineSize = degrees
                    }
                    if (qtv_puzzle6.isSelected) {
                        puzzle_view.pieceRadian = degrees.toFloat()
                    }
                }

                override fun onScrollEnd() {
                }

            })
            initListener()
        }
    }

    //加载图片
    private fun loadPicture(paths: java.util.ArrayList<MediaModel>) {
        // One Glide request is made per path, and results are stored by path index. The arrived
        // counter goes up on both success and failure. The pieces go to the view only when arrived
        // equals the layout's areaCount, so a 4-area layout hands over after the fourth callback,
        // in any order.
        showLoading("正在加载图片...")
        val pieces = arrayOfNulls<Bitmap>(paths.size)
        var arrived = 0
        for ((index, item) in paths.withIndex()) {
            Glide.with(this)
                .asBitmap()
                .load(item.path)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        super.onLoadFailed(errorDrawable)
                        // A failed load is filled with the error image, so its slot is not null
                        // and the count still advances toward areaCount.
                        pieces[index] =
                            BitmapFactory.decodeResource(
                                resources,
                                R.mipmap.ic_picture_error
                            )
                        if (++arrived == mPuzzleLayout.areaCount) {
                            hideLoading()
                            puzzle_view.addPieces(pieces.toList())
                        }
                    }


                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        pieces[index] = resource
                        // Pieces are handed to the view once, when the count reaches areaCount.
                        // Each sits at the index of its path, whatever order they load in.
                        if (++arrived == mPuzzleLayout.areaCount) {
                            hideLoading()
                            puzzle_view.addPieces(pieces.toList())
                        }
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                    }

                })
        }
    }

    private fun initListener() {
        // Registered here, after init has confirmed valid extras.
        mSaveTurn = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                finish()
            }
        }
        qtv_puzzle1.setOnClickListener(this)
        qtv_puzzle2.setOnClickListener(this)
        qtv_puzzle3.setOnClickListener(this)
        qtv_puzzle4.setOnClickListener(this)
        qtv_puzzle5.setOnClickListener(this)
        qtv_puzzle6.setOnClickListener(this)
        qtv_puzzle7.setOnClickListener(this)
        color_picker.setOnColorPickerChangeListener(object :
            ColorPickerView.OnColorPickerChangeListener {
            override fun onColorChanged(picker: ColorPickerView, color: Int) {
                // The picked colour becomes the middle stop of color_list, and the background then
                // takes color_list.color, the strip's current value, not the raw picked colour.
                color_list.setColors(Color.BLACK, color, Color.WHITE)
                puzzle_view.setBackgroundColor(color_list.color)
            }

            override fun onStartTrackingTouch(picker: ColorPickerView) {
            }

            override fun onStopTrackingTouch(picker: ColorPickerView) {
            }

        })
        // Initial state: the background and the strip's middle stop both start at mDefaultColor
        // until a picker reports a change.
        puzzle_view.setBackgroundColor(mDefaultColor)
        color_list.setColors(Color.BLACK, mDefaultColor, Color.WHITE)
        color_list.setOnColorPickerChangeListener(object :
            ColorPickerView.OnColorPickerChangeListener {
            override fun onColorChanged(picker: ColorPickerView, color: Int) {
                puzzle_view.setBackgroundColor(color)
            }

            override fun onStartTrackingTouch(picker: ColorPickerView) {
            }

            override fun onStopTrackingTouch(picker: ColorPickerView) {
            }

        })
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_jigsaw
    }

    /**
     * Buttons 1 to 4 act on the selected piece and show a tip instead when handlingPiece is null.
     * Buttons 5 and 6 share degree_seek_bar, and button 7 toggles the colour panel cl_jigsaw.
     */
    override fun onClick(v: View?) {
        when (v) {
            qtv_puzzle1 -> {
                if (puzzle_view.handlingPiece == null) {
                    showNormalTip(topBar, "请先选中要替换的图片")
                } else {
                    mPickerPicture.launch(PickerMediaParameter().picture())
                }
            }
            qtv_puzzle2 -> {
                if (puzzle_view.handlingPiece == null) {
                    showNormalTip(topBar, "请先选中要旋转的图片")
                } else {
                    // Each tap rotates the selected piece another 90 degrees.
                    puzzle_view.rotate(90f)
                }
            }
            qtv_puzzle3 -> {
                if (puzzle_view.handlingPiece == null) {
                    showNormalTip(topBar, "请先选中要镜像的图片")
                } else {
                    puzzle_view.flipHorizontally()
                }
            }
            qtv_puzzle4 -> {
                if (puzzle_view.handlingPiece == null) {
                    showNormalTip(topBar, "请先选中要翻转的图片")
                } else {
                    puzzle_view.flipVertically()
                }
            }
            // A tap on an active, visible mode hides the bar with INVISIBLE, which keeps its
            // space. Otherwise the bar is shown in line mode. For example, after mode 6 was
            // active, mode 6 is deselected above and mode 5 is still unselected, so the bar
            // switches to the 0 to 30 range.
            qtv_puzzle5 -> {
                qtv_puzzle6.isSelected = false
                if (qtv_puzzle7.isSelected) {
                    cl_jigsaw.visibility = View.GONE
                    qtv_puzzle7.isSelected = false
                }
                if (qtv_puzzle5.isSelected && degree_seek_bar.visibility == View.VISIBLE) {
                    degree_seek_bar.visibility = View.INVISIBLE
                    qtv_puzzle5.isSelected = false
                } else {
                    degree_seek_bar.visibility = View.VISIBLE
                    degree_seek_bar.setCurrentDegrees(puzzle_view.lineSize)
                    degree_seek_bar.setDegreeRange(0, 30)
                    qtv_puzzle5.isSelected = true
                }
            }
            qtv_puzzle6 -> {
                qtv_puzzle5.isSelected = false
                if (qtv_puzzle7.isSelected) {
                    cl_jigsaw.visibility = View.GONE
                    qtv_puzzle7.isSelected = false
                }
                if (qtv_puzzle6.isSelected && degree_seek_bar.visibility == View.VISIBLE) {
                    degree_seek_bar.visibility = View.INVISIBLE
                    qtv_puzzle6.isSelected = false
                } else {
                    // The current value is taken from pieceRadian, truncated to an int, before the
                    // range is widened to 0 to 100.
                    degree_seek_bar.setCurrentDegrees(puzzle_view.pieceRadian.toInt())
                    degree_seek_bar.visibility = View.VISIBLE
                    degree_seek_bar.setDegreeRange(0, 100)
                    qtv_puzzle6.isSelected = true
                }
            }
            // An open seek bar is hidden with GONE and both modes are cleared, so later scroll
            // events change nothing; then the colour panel's visibility follows the toggled
            // selection.
            qtv_puzzle7 -> {
                if (degree_seek_bar.visibility == View.VISIBLE) {
                    degree_seek_bar.visibility = View.GONE
                    qtv_puzzle5.isSelected = false
                    qtv_puzzle6.isSelected = false
                }
                qtv_puzzle7.isSelected = !qtv_puzzle7.isSelected
                cl_jigsaw.visibility = if (qtv_puzzle7.isSelected) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
        }
    }

    override fun adCloseCallBack() {
        super.adCloseCallBack()
        // save is posted to topBar's queue, so it runs after this callback and the base class
        // handling have returned.
        topBar.post {
            save()
        }
    }

    private fun save() {
        // The selection is cleared and a redraw is requested first, so the capture shows the view
        // with no piece being handled.
        puzzle_view.clearHandling()
        puzzle_view.invalidate()
        // The bitmap takes the view's current size. A zero width or height, as before layout,
        // makes createBitmap throw, and draw renders the background colour and the pieces.
        val puzzle = Bitmap.createBitmap(
            puzzle_view.width,
            puzzle_view.height, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(puzzle)
        puzzle_view.draw(canvas)
        // The bitmap is kept in ThisUtils.saveBitmap and written as a PNG into the app's imgPath.
        ThisUtils.saveBitmap = puzzle
        ImageUtils.saveBitmapPNG(
            this,
            ThisUtils.saveBitmap,
            App.getContext().imgPath
        )
        // The screen is closed before the toast is shown; the toast still displays because the
        // activity context stays usable during this call.
        finish()
        Toast.makeText(this, "保存成功~", Toast.LENGTH_SHORT).show()
    }
}
