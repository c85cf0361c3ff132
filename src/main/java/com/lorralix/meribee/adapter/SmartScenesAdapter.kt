/*
 * Binds each Scene to a row showing its name, a fixed next arrow and an icon picked by offsetting
 * scene_icon_01 by the number in the config image string.
 */
package com.lorralix.meribee.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorralix.meribee.R
import com.lorralix.meribee.bean.mqttsub.Scene

class SmartScenesAdapter(layout: Int, data: ArrayList<Scene>,var currentPosition:Int) : BaseQuickAdapter<Scene, BaseViewHolder>(layout, data) {
    override fun convert(holder: BaseViewHolder, item: Scene) {
        // A missing config or img becomes "default:0", which gives index 0 and the base icon.
        val img = item.config?.img ?: "default:0"
        val parts = img.split(":")

        var index = 0
        // If there is no part after the colon, or that part is not a number, the exception is
        // caught and index stays 0. For example, "abc" has no second part.
        try {
            index = parts[1].toInt()
        }catch (e: Exception){
            e.printStackTrace()
        }

        holder.setText(R.id.deviceName, item.scenesName).setImageResource(R.id.deviceFavorite, R.mipmap.next)
            .setImageResource(R.id.deviceIcon, index + R.mipmap.scene_icon_01)

    }
}
