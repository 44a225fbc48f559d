package com.zenreria.zdzq.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

/**
 * Adapter with one checked position (-1 = none), shared by the pickers of filters, stickers,
 * colours, typefaces and jigsaw templates.
 */
public abstract class BaseCheckAdapter<T> extends BaseQuickAdapter<T, BaseViewHolder> {
    protected int checkPosition;

    public BaseCheckAdapter(int layoutResId) {
        this(layoutResId, -1);
    }

    public BaseCheckAdapter(int layoutResId, int checkPosition) {
        super(layoutResId);
        this.checkPosition = checkPosition;
    }

    public int getBaseCheckPosition() {
        return checkPosition;
    }

    /** Returns false when the position is already the checked one. */
    public boolean updateCheckPosition(int position) {
        if (position == checkPosition) return false;
        int old = checkPosition;
        checkPosition = position;
        if (old >= 0) notifyItemChanged(old);
        if (position >= 0) notifyItemChanged(position);
        return true;
    }

    /** The checked item, or null when none is checked. */
    public T getCheckData() {
        return checkPosition < 0 ? null : getItem(checkPosition);
    }

    /** Whether the row being bound is the checked one. */
    protected boolean isChecked(BaseViewHolder holder) {
        return holder.getLayoutPosition() == checkPosition;
    }
}
