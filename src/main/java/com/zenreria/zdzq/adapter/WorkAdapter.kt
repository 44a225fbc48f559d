package com.zenreria.zdzq.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.zenreria.pickmedialib.MediaModel
import com.zenreria.zdzq.R

/** The saved audio files of 我的作品: the name, then 重命名 / 删除 / 分享 / 下载. */
class WorkAdapter : BaseQuickAdapter<MediaModel, BaseViewHolder>(R.layout.item_work) {

    override fun convert(holder: BaseViewHolder, item: MediaModel) {
        holder.setText(R.id.tv_name, item.name)
    }
}
