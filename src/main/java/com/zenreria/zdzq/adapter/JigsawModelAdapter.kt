/*
 * Builds the full template list once, at construction, and previews each template in its row,
 * highlighting the checked one in orange.
 */
package com.zenreria.zdzq.adapter

import android.graphics.Color
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaopo.flying.puzzle.PuzzleLayout
import com.xiaopo.flying.puzzle.PuzzleView
import com.xiaopo.flying.puzzle.layout.slant.NumberSlantLayout
import com.xiaopo.flying.puzzle.layout.straight.NumberStraightLayout
import com.zenreria.zdzq.R

/**
 * The jigsaw templates for 2 to 6 pictures, straight and slant; each item previews its areas.
 */
class JigsawModelAdapter : BaseCheckAdapter<PuzzleLayout>(R.layout.item_jigsaw_model) {

    init {
        val list = ArrayList<PuzzleLayout>()
        // Templates are grouped by picture count. Within each count, all straight themes come
        // before the slant ones, so a template's position depends on the theme counts the library
        // reports.
        for (size in 2..6) {
            for (theme in 0 until NumberStraightLayout.getThemeCount(size)) list.add(NumberStraightLayout(size, theme))
            for (theme in 0 until NumberSlantLayout.getThemeCount(size)) list.add(NumberSlantLayout(size, theme))
        }
        setNewInstance(list)
    }

    override fun convert(holder: BaseViewHolder, item: PuzzleLayout) {
        holder.getView<PuzzleView>(R.id.puzzle_preview).setPuzzleLayout(item)
        // No template is checked at first, because the one-argument constructor passes -1.
        holder.itemView.setBackgroundColor(if (isChecked(holder)) Color.parseColor("#FF9800") else Color.TRANSPARENT)
    }
}
