/*
 * Binds each room group to a card whose height follows the screen width, showing the group name
 * and a background chosen by an offset in its config img.
 */
package com.lorralix.meribee.adapter

import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.ScreenUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorralix.meribee.R
import com.lorralix.meribee.bean.mqttsub.GroupGetAllResponse

class RoomAdapter(layoutResId: Int, data: ArrayList<GroupGetAllResponse.Group>) :
    BaseQuickAdapter<GroupGetAllResponse.Group, BaseViewHolder>(layoutResId, data) {

    override fun convert(holder: BaseViewHolder, item: GroupGetAllResponse.Group) {
        val layoutParams = holder.itemView.layoutParams
        // Keeps a 343:180 width-to-height ratio on the screen width minus 16dp on each side; for
        // example, a 1080px screen at density 3 gives (1080 - 96) * 180 / 343 ≈ 516px.
        val height = ((ScreenUtils.getScreenWidth() - 2 * ConvertUtils.dp2px(16f)) * 180 / 343f).toInt()
        layoutParams.height = height
        holder.itemView.layoutParams = layoutParams

        holder.setText(R.id.roomName, item.groupName)
        // A null config, a null img or an empty img all fall back to room_01, so a recycled card
        // never keeps an earlier background.
        if (item.config?.img.isNullOrEmpty()) {
            holder.setImageResource(R.id.roomBg, R.mipmap.room_01)
        } else {
            val img = item.config?.img
            val index = img!!.split(":")[1].toInt()
            // room background resources are addressed by offset from this base id
            holder.setImageResource(R.id.roomBg, R.mipmap.room_01 + index)
        }
    }

}
