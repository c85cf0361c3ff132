/*
 * Binds each background image id to a grid cell and hides the check mark on every cell except the
 * one whose position equals currentIndex.
 */
package com.lorralix.meribee.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorralix.meribee.R

/**
 * Room backgrounds (mipmap ids); the cell at currentIndex is marked as chosen.
 */
class RoomBgAdapter(layoutResId: Int, data: ArrayList<Int>, private var currentIndex: Int) :
    BaseQuickAdapter<Int, BaseViewHolder>(layoutResId, data) {

    /**
     * This only stores the index. Rows already drawn change only after the caller notifies the
     * adapter.
     */
    fun setCurrentIndex(index: Int) {
        currentIndex = index
    }

    override fun convert(holder: BaseViewHolder, item: Int) {
        holder.setImageResource(R.id.bgImage, item)
        // The position is looked up by value, so if an id repeats, each copy resolves to its first
        // index.
        holder.setGone(R.id.checked, getItemPosition(item) != currentIndex)
    }
}
