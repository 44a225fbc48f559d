package com.zenreria.zdzq.adapter

import android.graphics.Color
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.zenreria.zdzq.R
import com.zero.magicshow.core.filter.utils.MagicFilterType

/**
 * The camera's filters. NONE is left out: the screen has its own 原图 button (check position -1).
 */
class CameraFilterAdapter(initialCheckPosition: Int) :
        BaseCheckAdapter<MagicFilterType>(R.layout.item_camera_filter, initialCheckPosition) {

    init {
        setNewInstance(MagicFilterType.values().filter { it != MagicFilterType.NONE }.toMutableList())
    }

    override fun convert(holder: BaseViewHolder, item: MagicFilterType) {
        holder.setText(R.id.tv_filter_name, item.getName())
        holder.setTextColor(R.id.tv_filter_name, if (isChecked(holder)) Color.YELLOW else Color.WHITE)
    }
}
