package com.zenreria.zdzq.decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Equal gaps between the cells of a grid of [spanCount] columns; no gap on the outer edges. */
class GridSpaceItemDecoration(private val spanCount: Int, private val rowSpace: Int, private val colSpace: Int) :
    RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val column = position % spanCount
        outRect.left = column * colSpace / spanCount
        outRect.right = colSpace - (column + 1) * colSpace / spanCount
        if (position >= spanCount) outRect.top = rowSpace
    }
}
