/*
 * Lists every filter type by name and colours the checked one blue.
 */
package com.zenreria.zdzq.adapter

import android.graphics.Color
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.zenreria.zdzq.R
import com.zero.magicshow.core.filter.utils.MagicFilterType

/** Every filter, NONE (the picture as it is) first and checked. */
class FilterAdapter : BaseCheckAdapter<MagicFilterType>(R.layout.item_picture_text, 0) {

    init {
        // Rows follow the enum's declared order, and position 0 starts checked.
        setNewInstance(MagicFilterType.values().toMutableList())
    }

    override fun convert(holder: BaseViewHolder, item: MagicFilterType) {
        holder.setText(R.id.tv_name, item.getName())
        holder.setTextColor(R.id.tv_name, if (isChecked(holder)) Color.BLUE else Color.BLACK)
    }
}
