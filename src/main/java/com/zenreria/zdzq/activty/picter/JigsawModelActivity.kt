/*
 * Lets the user pick a puzzle template from a three-column grid, then asks the media picker for
 * exactly as many pictures as the template has areas, and passes the template data and the chosen
 * pictures to JigsawActivity. Three local variables are captured by two lambdas: the next-button
 * listener fills them before it launches the picker, and the picker's result callback reads them.
 * The adapter is built in a posted Runnable rather than directly in init.
 */
package com.zenreria.zdzq.activty.picter

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.zenreria.pickmedialib.PickerMediaContract
import com.zenreria.pickmedialib.PickerMediaParameter
import com.zenreria.pickmedialib.PickerMediaResutl
import com.zenreria.zdzq.R
import com.zenreria.zdzq.ad.AdActivity
import com.zenreria.zdzq.adapter.JigsawModelAdapter
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.xiaopo.flying.puzzle.PuzzleLayout
import com.xiaopo.flying.puzzle.layout.slant.NumberSlantLayout
import com.xiaopo.flying.puzzle.layout.straight.NumberStraightLayout
import com.xiaopo.flying.puzzle.slant.SlantPuzzleLayout

class JigsawModelActivity :AdActivity(){
    override fun getContentViewId(): Int {
        return R.layout.activity_jigsaw_model;
    }

    private lateinit var mAdapter:JigsawModelAdapter;
    override fun init() {
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("拼图");
        findViewById<QMUITopBarLayout>(R.id.topBar).addLeftImageButton(R.mipmap.icon_back_white,R.id.qmui_topbar_item_left_back).setOnClickListener {
            finish();
        }
        // -1 means unset; each press of the next button overwrites these before the picker opens,
        // and the result callback sees the new values through the closure.
        var mPuzzleType=-1;
        var mPuzzlePieceSize=-1;
        var mPuzzleThemeId=-1;
        val pickerPicture = registerForActivityResult(PickerMediaContract()
        ) { result: PickerMediaResutl ->
            if (result.isPicker()) {
                // Runs only when the picker reports a selection; finishing afterwards removes the
                // template grid from the back stack.
                JigsawActivity.show(this,mPuzzleType,mPuzzlePieceSize,mPuzzleThemeId,result.getResultData())
                finish();
            }
        }
        findViewById<QMUITopBarLayout>(R.id.topBar).addRightTextButton("下一步",R.id.topbar_right_btn).setOnClickListener {
            val currentData: PuzzleLayout? = mAdapter.getCheckData();
            if(currentData==null){
                showNormalTip(findViewById(R.id.topBar),"请先选择模板");
                return@setOnClickListener;
            }
            // A theme id is only read from the numbered slant and straight layouts; for any other
            // layout it keeps its previous value, which is -1 on the first press.
            if(currentData is NumberSlantLayout){
                mPuzzleThemeId=currentData.getTheme();
            }else if(currentData is NumberStraightLayout){
                mPuzzleThemeId=currentData.getTheme();
            }
            // 0：斜线布局，1：直线布局
            mPuzzleType = if(currentData is SlantPuzzleLayout) 0 else 1;
            mPuzzlePieceSize=currentData.areaCount;
            // Min and max are equal, so a template with 4 areas makes the picker require exactly 4
            // pictures.
            val parameter = PickerMediaParameter().picture().min(mPuzzlePieceSize).max(mPuzzlePieceSize);
            pickerPicture.launch(parameter);
        }
        // Posting to the RecyclerView's queue means mAdapter is assigned after init has returned,
        // not during it.
        findViewById<RecyclerView>(R.id.recycler_jigsaw).post(Runnable {
            mAdapter=JigsawModelAdapter();
            mAdapter.setOnItemClickListener { _, _, position ->
                mAdapter.updateCheckPosition(position);
            }
            findViewById<RecyclerView>(R.id.recycler_jigsaw).layoutManager = GridLayoutManager(this, 3);
            (findViewById<RecyclerView>(R.id.recycler_jigsaw).itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false;
            findViewById<RecyclerView>(R.id.recycler_jigsaw).adapter=mAdapter;
        })
        showSecondPageAd_TwoBanner(findViewById(R.id.bannerView),findViewById(R.id.bannerView2));
    }
}
