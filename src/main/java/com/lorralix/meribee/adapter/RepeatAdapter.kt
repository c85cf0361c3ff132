package com.lorralix.meribee.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorralix.meribee.R
import com.lorralix.meribee.bean.RepeatBean

/**
 * Weekday cells of the weekly timer; a selected day shows through the selected state.
 */
class RepeatAdapter(layoutResId: Int, data: ArrayList<RepeatBean>) :
    BaseQuickAdapter<RepeatBean, BaseViewHolder>(layoutResId, data) {

    override fun convert(holder: BaseViewHolder, item: RepeatBean) {
        holder.setText(R.id.weekday, item.name)
        holder.getView<TextView>(R.id.weekday).isSelected = item.isSelect
        holder.itemView.isSelected = item.isSelect
    }
}
