package com.zenreria.zdzq.adapter

import android.graphics.Color
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.zenreria.zdzq.R

/** Text colours; the first is checked, so a new text always has one. The checked one is framed. */
class PictureColorAdapter : BaseCheckAdapter<Int>(R.layout.item_picture_color, 0) {

    override fun convert(holder: BaseViewHolder, item: Int) {
        holder.setBackgroundColor(R.id.v_color, item)
        holder.itemView.setBackgroundColor(if (isChecked(holder)) Color.BLUE else Color.LTGRAY)
    }
}
