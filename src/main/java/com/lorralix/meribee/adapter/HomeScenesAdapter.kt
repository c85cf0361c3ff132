/*
 * Binds each Scene to a grid cell: the scene name, an icon picked by offset from a base mipmap, a
 * press-scale effect, and, for scenes whose identifier does not start with device_Scene, a
 * selectable text color plus a breathing animation while sceneStatus is executing. Every state set
 * in one branch is reset in the other, because a recycled view keeps whatever its last binding
 * left.
 */
package com.lorralix.meribee.adapter

import android.view.MotionEvent
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorralix.meribee.R
import com.lorralix.meribee.bean.mqttsub.Scene
import com.lorralix.meribee.gone
import com.lorralix.meribee.visible

class HomeScenesAdapter(layoutResId: Int, data: ArrayList<Scene>) :
    BaseQuickAdapter<Scene, BaseViewHolder>(layoutResId, data) {

    override fun convert(holder: BaseViewHolder, item: Scene) {
        println("HomeScenesAdapter convert")
        holder.setText(R.id.sceneName, item.scenesName)
        // Shrinks the cell to 90% on press and restores it on release or cancel; returning false
        // leaves the event unconsumed, so the adapter's click handling still receives it.
        holder.itemView.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    v.scaleX = 0.9f
                    v.scaleY = 0.9f
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    v.scaleX = 1.0f
                    v.scaleY = 1.0f
                }
            }
            false
        }
        // The default icon is set first so that a recycled view does not keep the previous scene's
        // icon when this scene has no img.
        holder.setImageResource(R.id.sceneIcon, R.mipmap.scene_icon_01)
        if (item.config?.img?.isNullOrEmpty() == false) {
            val img = item.config!!.img
            // The second colon-separated piece is the offset, so an img of the form name:3 selects
            // scene_icon_01 + 3.
            val index = img!!.split(":")[1].toInt()
            // scene icon resources are addressed by offset from this base id
            holder.setImageResource(R.id.sceneIcon, R.mipmap.scene_icon_01 + index)
        }

        val scenesName = holder.getView<TextView>(R.id.sceneName)
        val breath = holder.getView<ImageView>(R.id.breath)
        if (!item.sceneIdentifier.startsWith("device_Scene")){
            scenesName.setTextColor(context.getColorStateList(R.color.repeatscene_text_selector))
            val animation =
                AnimationUtils.loadAnimation(context, R.anim.breath_anim)
            if (item.sceneStatus == "executing") {
                breath.visible()
                breath.startAnimation(animation)
                holder.itemView.isSelected = true
                scenesName.isSelected = true
            } else {
                holder.itemView.isSelected = false
                breath.clearAnimation()
                breath.gone()
                scenesName.isSelected = false
            }
        } else {
            // A device scene never shows as executing, also in a row that showed one before.
            holder.itemView.isSelected = false
            breath.clearAnimation()
            breath.gone()
            scenesName.isSelected = false
        }

    }

}
