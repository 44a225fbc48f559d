package com.zenreria.zdzq.adapter

import android.graphics.Color
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.zenreria.zdzq.R

/** The sticker sets; position 0 is the set of ThisUtils.getSticker(). None checked while the panel is hidden. */
class StickerTypeAdapter : BaseCheckAdapter<String>(R.layout.item_picture_text) {

    init {
        setNewInstance(mutableListOf("贴纸"))
    }

    override fun convert(holder: BaseViewHolder, item: String) {
        holder.setText(R.id.tv_name, item)
        holder.setTextColor(R.id.tv_name, if (isChecked(holder)) Color.BLUE else Color.BLACK)
    }
}
