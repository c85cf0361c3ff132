/*
 * Binds each Scene to a half-screen-wide card that shrinks while pressed and shows the scene name
 * and an icon chosen from its enabled flag and config image string. When repeatAble is true,
 * enabled scenes get a selector text color, and those whose status is "executing" are marked
 * selected and show a pulsing breathing image. Otherwise the text is only marked selected for
 * enabled scenes. Because holders are reused, convert sets selection and animation state again on
 * each bind.
 */
package com.lorralix.meribee.adapter

import android.view.MotionEvent
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.ScreenUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorralix.meribee.R
import com.lorralix.meribee.bean.SceneManager
import com.lorralix.meribee.bean.mqttsub.Scene
import com.lorralix.meribee.gone
import com.lorralix.meribee.visible

/**
 * repeatAble turns on the executing-state highlighting in convert and defaults to false.
 */
class SmartAdapter(layout: Int, data: ArrayList<Scene>,val repeatAble: Boolean = false) : BaseQuickAdapter<Scene, BaseViewHolder>(layout, data) {
    override fun convert(holder: BaseViewHolder, item: Scene) {
        val layoutParams = holder.itemView.layoutParams
        // The width takes 48dp off the screen width and halves the rest, and the height keeps a
        // 164:56 ratio. On a 1080px screen at 3x density, (1080 - 144) / 2 = 468 wide, and 468 *
        // 56 / 164 = 159.8, truncated to 159 high.
        layoutParams.width = (ScreenUtils.getAppScreenWidth() - ConvertUtils.dp2px(48f)) / 2
        layoutParams.height = (layoutParams.width * 56 / 164f).toInt()
        // Scales the card to 90% on press and back on release or cancel. Returning false leaves
        // the event unconsumed, so click listeners still fire.
        holder.itemView.setOnTouchListener { v, event ->
            when(event.action){
                //按下
                MotionEvent.ACTION_DOWN->{
                        v.scaleX = 0.9f
                        v.scaleY = 0.9f
                }
                MotionEvent.ACTION_UP,MotionEvent.ACTION_CANCEL-> {
                        v.scaleX = 1.0f
                        v.scaleY = 1.0f
                }
            }
            false
        }


        holder
            .setText(R.id.sceneName, item.scenesName)

        if (SceneManager.getScene(item.sceneIdentifier) == null) {
            // scenesEnabled is a string, so only the exact value "true" counts as enabled.
            if (item.scenesEnabled == "true") {
                holder.setImageResource(R.id.sceneIcon, R.mipmap.scene_icon_01)
            } else {
                holder.setImageResource(R.id.sceneIcon, R.mipmap.scene_icon_disable_01)
            }
        }
        // The icon set here replaces the one set above. A missing config or an empty img falls
        // back to the default enabled or disabled icon.
        if (item.config == null) {
            if (item.scenesEnabled == "true") {
                holder.setImageResource(R.id.sceneIcon, R.mipmap.scene_icon_01)
            }else {
                holder.setImageResource(R.id.sceneIcon, R.mipmap.scene_icon_disable_01)
            }
        } else {
            if (item.config?.img.isNullOrEmpty()) {
                if (item.scenesEnabled == "true") {
                    holder.setImageResource(R.id.sceneIcon, R.mipmap.scene_icon_01)
                } else {
                    holder.setImageResource(R.id.sceneIcon, R.mipmap.scene_icon_disable_01)
                }
            } else {
                item.config?.img?.let {
                    // img is read as text, a colon, then a number, and the number offsets the base
                    // resource id. So "x:2" selects the id two past scene_icon_01 or
                    // scene_icon_disable_01, which depends on those icons having consecutive ids.
                    val split = it.split(":")
                    val index = split[1].toInt()
                    if (item.scenesEnabled == "true") {
                        holder.setImageResource(R.id.sceneIcon, index+R.mipmap.scene_icon_01)
                    }else {
                        holder.setImageResource(R.id.sceneIcon, index+R.mipmap.scene_icon_disable_01)
                    }
                }
            }
        }
        val txtSceneName  = holder.getView<TextView>(R.id.sceneName)
        val breathImg  = holder.getView<ImageView>(R.id.breath)
        if (repeatAble){
            if (item.scenesEnabled == "true") {
                txtSceneName.setTextColor(context.getColorStateList(R.color.repeatscene_text_selector))

                // Executing scenes show the pulsing image and are marked selected. The else branch
                // clears the animation and selection so that a reused holder does not keep them.
                val breathAnimation = AnimationUtils.loadAnimation(this.context, R.anim.breath_anim);
                if (item.sceneStatus == "executing") {
                    breathImg.visible()
                    breathImg.startAnimation(breathAnimation)
                    holder.getView<ConstraintLayout>(R.id.clbg).isSelected = true
                    txtSceneName.isSelected = true
                } else {
                    holder.getView<ConstraintLayout>(R.id.clbg).isSelected = false
                    breathImg.clearAnimation()
                    breathImg.gone()
                    txtSceneName.isSelected = false
                }
            }else {
                txtSceneName.setTextColor(context.getColorStateList(R.color.smart_text_selector))
                breathImg.gone()
                holder.getView<ConstraintLayout>(R.id.clbg).isSelected = false
                txtSceneName.isSelected = false
            }
        }else{
            txtSceneName.isSelected = item.scenesEnabled == "true"
        }
    }
}
