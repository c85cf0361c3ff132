/*
 * Renders each Action of a smart rule as a row: the target's name, an icon, a detail line stating
 * what is done and how long after, and, for some services, a percent or color-temperature value or
 * a color swatch. convert branches on action.type and resolves the target through GroupManager,
 * SceneManager or DeviceManager. When the target is not found, it falls back to an unknown string
 * and icon, and finally writes the resolved name into triggerName. The delay part of each detail
 * line comes from setDelayText, which turns a millisecond count into text.
 */
package com.lorralix.meribee.adapter

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorralix.commonpart.utils.LogUtils
import com.lorralix.meribee.R
import com.lorralix.meribee.bean.DeviceManager
import com.lorralix.meribee.bean.GroupManager
import com.lorralix.meribee.bean.SceneManager
import com.lorralix.meribee.bean.mqttpub.Action
import com.lorralix.meribee.gone
import com.lorralix.meribee.utils.DeviceTypeUtils
import com.lorralix.meribee.visible
import java.util.Locale

class SmartActionAdapter(layoutResId: Int, data: ArrayList<Action>, val type: Int) :
    BaseQuickAdapter<Action, BaseViewHolder>(layoutResId, data) {

    override fun convert(holder: BaseViewHolder, action: Action) {
        println("SmartActionAdapter convert")
        val value = holder.getView<TextView>(R.id.value)
        val color = holder.getView<ImageView>(R.id.color)
        // Both extras are hidden up front because recycled rows keep their earlier visibility;
        // only the brightness, color-temperature and hue cases turn one back on.
        value.gone()
        color.gone()
        // Each branch sets the icon and triggerDetail as a side effect and yields the name shown
        // in triggerName; an unrecognized type yields an empty name.
        val name = when (action.type) {
            "group" -> {
                val group = GroupManager.getGroup(action.groupIdentifier ?: "")
                val groupName = group?.groupName ?: context.getString(R.string.unknown_group)
                val actionText = when (action.serviceIdentifier) {
                    "OnOffClusterOn" -> {
                        context.getString(R.string.turn_on)
                    }

                    "LevelControlClusterMoveToLevelWithOnOff" -> {
                        value.visible()
                        // Level is read from the serviceParams JSON object and shown as a percent;
                        // a missing params object or a missing Level key shows 0.
                        val level = action.serviceParams?.asJsonObject?.get("Level")?.asInt ?: 0
                        value.text = context.getString(R.string.value_percent, level)
                        context.getString(R.string.set_a_brightness)
                    }

                    "ControlClusterMoveToColorTemperature" -> {
                        value.visible()
                        val colorTemperature =
                            action.serviceParams?.asJsonObject?.get("ColorTemperature")?.asInt
                                ?: 0
                        value.text =
                            context.getString(R.string.cct_format, colorTemperature)
                        context.getString(R.string.set_a_temperature)
                    }

                    "OnOffClusterOff" -> {
                        context.getString(R.string.turn_off)
                    }

                    "ControlClusterMoveToHueAndSaturation" -> {
                        color.visible()
                        // Hue is used as the HSV angle in degrees, and Saturation is divided by
                        // 100 into the 0..1 range, with brightness fixed at full; so Hue 120 and
                        // Saturation 50 give a half-saturated, bright green swatch.
                        val hue = action.serviceParams?.asJsonObject?.get("Hue")?.asInt ?: 0
                        val saturation =
                            action.serviceParams?.asJsonObject?.get("Saturation")?.asInt ?: 0
                        val hsv = floatArrayOf(hue.toFloat(), saturation / 100f, 1.0f)
                        val rgb: Int = Color.HSVToColor(hsv)
                        color.setImageDrawable(ColorDrawable(rgb))
                        context.getString(R.string.set_a_color)
                    }

                    "OnOffClusterToggle" -> {
                        context.getString(R.string.toggle_on_off)
                    }

                    else -> {
                        ""
                    }
                }
                // The icon depends only on whether the group still exists, not on the action, so a
                // deleted group shows the unknown icon next to its unknown_group name.
                if (GroupManager.getGroup(action.groupIdentifier ?: "") == null) {
                    holder.setImageResource(R.id.icon, R.mipmap.unknown)
                } else {
                    holder.setImageResource(R.id.icon, R.mipmap.zone_icon)
                }
                // With an unrecognized service the action text is empty, so the line reads as a
                // comma followed by the delay text.
                holder.setText(R.id.triggerDetail, actionText + ", " + setDelayText(action.delay))
                groupName
            }

            "scenes" -> {
                val scene = SceneManager.getScene(action.sceneIdentifier ?: "")
                val sceneName = scene?.scenesName ?: context.getString(R.string.unknown_scene)
                val executeScene = context.getString(R.string.execute_scene, sceneName)
                // The unknown icon is the fallback; it is replaced only when the scene exists, has
                // an img, and the second colon-separated piece parses as an integer.
                holder.setImageResource(R.id.icon, R.mipmap.unknown)
                if (scene != null) {
                    val img = scene.config?.img
                    if (img != null) {
                        val split = img.split(":")
                        try {
                            // scene icon resources are addressed by offset from this base id
                            holder.setImageResource(R.id.icon, R.mipmap.scene_icon_01 + split[1].toInt())
                        } catch (e: Exception) {
                            // A missing second piece or a non-numeric offset lands here, is
                            // logged, and leaves the unknown icon in place.
                            LogUtils.logE(".code error")
                            e.printStackTrace()
                        }
                    }
                }
                holder.setText(
                    R.id.triggerDetail,
                    executeScene + ", " + setDelayText(action.delay)
                )
                sceneName
            }

            "device" -> {
                val device = DeviceManager.getDevice(action.deviceID ?: "")
                // The device name comes from its config, so a known device without a config name
                // also shows unknown_device.
                val deviceName = device?.config?.name ?: context.getString(R.string.unknown_device)
                // Property actions are described only for ThermostatSystemMode, and any other
                // property gives empty action text; non-property actions are described by
                // serviceIdentifier, the same way as in the group case.
                val actionText = if (action.outType == "property") {
                    if (action.propIdentifier == "ThermostatSystemMode") {
                        // propValue is converted to Int (0 when absent) and mapped to text: 0 to
                        // off, 1 to auto, 4 to manual and 8 to dry; any other value gives empty
                        // text.
                        when (action.propValue?.toInt() ?: 0) {
                            0 -> context.getString(R.string.changed_to_off)
                            1 -> context.getString(R.string.changed_to_auto)
                            4 -> context.getString(R.string.changed_to_manual)
                            8 -> context.getString(R.string.changed_to_dry)
                            else -> ""
                        }
                    }else ""
                } else {
                    when (action.serviceIdentifier) {
                        "OnOffClusterOn" -> {
                            context.getString(R.string.turn_on)
                        }

                        "LevelControlClusterMoveToLevelWithOnOff" -> {
                            value.visible()
                            val level = action.serviceParams?.asJsonObject?.get("Level")?.asInt ?: 0
                            value.text = context.getString(R.string.value_percent, level)
                            context.getString(R.string.set_a_brightness)
                        }

                        "ControlClusterMoveToColorTemperature" -> {
                            value.visible()
                            val colorTemperature =
                                action.serviceParams?.asJsonObject?.get("ColorTemperature")?.asInt
                                    ?: 0
                            value.text =
                                context.getString(R.string.cct_format, colorTemperature)
                            context.getString(R.string.set_a_temperature)
                        }

                        "OnOffClusterOff" -> {
                            context.getString(R.string.turn_off)
                        }

                        "ControlClusterMoveToHueAndSaturation" -> {
                            color.visible()
                            val hue = action.serviceParams?.asJsonObject?.get("Hue")?.asInt ?: 0
                            val saturation =
                                action.serviceParams?.asJsonObject?.get("Saturation")?.asInt ?: 0
                            val hsv = floatArrayOf(hue.toFloat(), saturation / 100f, 1.0f)
                            val rgb: Int = Color.HSVToColor(hsv)
                            color.setImageDrawable(ColorDrawable(rgb))
                            context.getString(R.string.set_a_color)
                        }

                        "OnOffClusterToggle" -> {
                            context.getString(R.string.toggle_on_off)
                        }

                        else -> {
                            ""
                        }
                    }
                }

                // The device is looked up again here and once more for getDevicePic; a missing
                // device gets the unknown icon instead of a type picture.
                if (DeviceManager.getDevice(action.deviceID ?: "") == null) {
                    holder.setImageResource(R.id.icon, R.mipmap.unknown)
                } else {
                    holder.setImageResource(
                        R.id.icon, DeviceTypeUtils.getDevicePic(
                            DeviceManager.getDevice(action.deviceID ?: ""),
                            true
                        )
                    )
                }
                holder.setText(R.id.triggerDetail, actionText + ", " + setDelayText(action.delay))
                deviceName
            }

            else -> {
                ""
            }
        }
        // triggerName is always written, with an empty string for an unrecognized action type.
        holder.setText(R.id.triggerName, name)
    }


    /**
     * Splits a delay in milliseconds into hours, minutes, seconds and milliseconds, and below an
     * hour prints only from the largest non-zero unit down; for example, 75500 gives minute 1,
     * second 15 and ms 500, which takes the minute branch.
     */
    private fun setDelayText(delayTime: Int): String {
        val ms = delayTime % 1000
        val second = (delayTime / 1000) % 60
        val minute = (delayTime / 1000 / 60) % 60
        val hour = (delayTime / 1000 / 60 / 60)

        if (hour == 0) {
            if (minute == 0) {
                if (second == 0) {
                    // A delay of 0 gives the lowercased no_delay text; 500 gives the lowercased
                    // then_delay text followed by 500 and the millisecond suffix.
                    if (ms == 0)
                        // Locale.ROOT keeps the lowercasing independent of the device locale.
                        return context.getString(R.string.no_delay).lowercase(Locale.ROOT)
                    return context.getString(R.string.then_delay)
                        .lowercase(Locale.ROOT) + " " + ms + context.getString(
                        R.string.millisecond_abb
                    )
                } else {
                    return context.getString(R.string.then_delay)
                        .lowercase(Locale.ROOT) + " " + second + context.getString(
                        R.string.second_abb
                    ) + " " + ms + context.getString(R.string.millisecond_abb)
                }
            } else {
                return context.getString(R.string.then_delay)
                    .lowercase(Locale.ROOT) + " " + minute + context.getString(
                    R.string.minute_abb
                ) + " " + second + context.getString(R.string.second_abb) + " " + ms + context.getString(
                    R.string.millisecond_abb
                )
            }
        } else {
            // From one hour upward, all four fields go through the delay_format string, so 3723004
            // ms passes hour 1, minute 2, second 3 and ms 4.
            return context.getString(R.string.then_delay)
                .lowercase(Locale.ROOT) + " " + context.getString(
                R.string.delay_format,
                hour,
                minute,
                second,
                ms
            )
        }
    }
}
