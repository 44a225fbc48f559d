/*
 * Shows sticker drawables from their resource ids, with no checked state.
 */
package com.zenreria.zdzq.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.zenreria.zdzq.R

/** Sticker pictures, by resource id. */
class StickerAdapter : BaseQuickAdapter<Int, BaseViewHolder>(R.layout.item_sticker) {

    override fun convert(holder: BaseViewHolder, item: Int) {
        // Each item is a drawable resource id, set directly on the row's image.
        holder.setImageResource(R.id.iv_sticker, item)
    }
}
