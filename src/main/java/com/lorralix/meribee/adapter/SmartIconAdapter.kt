/*
 * Binds each icon id to a grid cell, shows the check mark on the cell at currentIndex, and sets
 * the cell's selected state to match.
 */
package com.lorralix.meribee.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorralix.meribee.R

/**
 * Grid of scene icons (drawable ids); the cell at currentIndex is marked as selected.
 */
class SmartIconAdapter(layoutResId: Int, data: ArrayList<Int>, private var currentIndex: Int) :
    BaseQuickAdapter<Int, BaseViewHolder>(layoutResId, data) {

    /**
     * This only stores the index, so the rows redraw only after the adapter is notified.
     */
    fun setCurrentIndex(index: Int) {
        currentIndex = index
    }

    override fun convert(holder: BaseViewHolder, item: Int) {
        // The position is the first index of this id in the data.
        val selected = getItemPosition(item) == currentIndex
        // setVisible(false) keeps the mark's space, so the cells keep the same size whether or not
        // they are checked.
        holder.setImageResource(R.id.bgImage, item)
            .setVisible(R.id.checked, selected)
        // Setting the selected state lets selector drawables on the cell follow the same choice as
        // the check mark.
        holder.itemView.isSelected = selected
    }
}
