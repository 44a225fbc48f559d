/*
 * Shows each supplied typeface as a numbered label drawn in that face, blue when checked.
 */
package com.zenreria.zdzq.adapter

import android.graphics.Color
import android.graphics.Typeface
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.zenreria.zdzq.R

/** Typefaces, each shown in itself; the first is checked. */
class PictureTypefaceAdapter : BaseCheckAdapter<Typeface>(R.layout.item_picture_text, 0) {

    override fun convert(holder: BaseViewHolder, item: Typeface) {
        holder.getView<TextView>(R.id.tv_name).typeface = item
        // The label comes from the row position, so the first row reads 字体1 whatever its typeface.
        holder.setText(R.id.tv_name, "字体${holder.layoutPosition + 1}")
        holder.setTextColor(R.id.tv_name, if (isChecked(holder)) Color.BLUE else Color.BLACK)
    }
}
