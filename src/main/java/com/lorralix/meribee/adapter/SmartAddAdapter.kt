/*
 * Binds the rows of a sectioned list of triggers, conditions and actions. Section headers show a
 * title. Each item row shows either an "add" prompt when it is empty, or a one-line summary of its
 * trigger, condition or action. `convert` picks the branch from the item's `smartType` and passes
 * the cast payload to `setTrigger`, `setCondition` or `setAction`, which fill the row's name,
 * detail and icon views. Names and icons come from the global `DeviceManager`, `GroupManager` and
 * `SceneManager` lookups, with fallback strings and an unknown icon when an id is not found. Every
 * action detail ends with a delay phrase that `setDelayText` builds from a millisecond count.
 */
package com.lorralix.meribee.adapter

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseSectionQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorralix.commonpart.utils.LogUtils
import com.lorralix.meribee.R
import com.lorralix.meribee.bean.DeviceManager
import com.lorralix.meribee.bean.DeviceType
import com.lorralix.meribee.bean.GroupManager
import com.lorralix.meribee.bean.SceneManager
import com.lorralix.meribee.bean.SectionSmart
import com.lorralix.meribee.bean.mqttpub.Action
import com.lorralix.meribee.bean.mqttpub.Condition
import com.lorralix.meribee.bean.mqttpub.Trigger
import com.lorralix.meribee.gone
import com.lorralix.meribee.utils.DeviceNameUtils
import com.lorralix.meribee.utils.DeviceTypeUtils
import com.lorralix.meribee.utils.SmartUtils
import com.lorralix.meribee.visible

/**
 * Header rows inflate `sectionHeadResId` and item rows inflate `layoutResId`. The item layout must
 * contain every id used below: `llSmart`, `rlAdd`, `addText`, `triggerName`, `triggerDetail`,
 * `icon`, `value` and `color`. The header layout needs `headText`.
 */
class SmartAddAdapter<T>(sectionHeadResId: Int, layoutResId: Int, data: MutableList<SectionSmart<T>>?) : BaseSectionQuickAdapter<SectionSmart<T>, BaseViewHolder>(sectionHeadResId, layoutResId, data) {
    /**
     * Header rows only show the section name, so the header layout needs nothing but `headText`.
     */
    override fun convertHeader(helper: BaseViewHolder, item: SectionSmart<T>) {
        helper.setText(R.id.headText, item.name)
    }

    /**
     * Chooses one of three identical show/hide patterns from `smartType`. The populated branch
     * then delegates the text and icon work to the matching `set` method.
     */
    override fun convert(holder: BaseViewHolder, item:SectionSmart<T>) {
        // Each branch sets the visibility of both `llSmart` and `rlAdd`, because a holder can be
        // reused from a row of the other kind. A `smartType` matching none of the three constants
        // changes nothing, so the row keeps whatever state the reused holder had.
        if (item.smartType==SectionSmart.smartType_trigger){
            if (item.smart==null){
                // A null payload marks the placeholder row at the end of a section. Only the
                // prompt string differs between the trigger, condition and action sections.
                holder.setGone(R.id.llSmart,true).setVisible(R.id.rlAdd,true).setText(R.id.addText,R.string.add_trigger)
            }else{
                holder.setVisible(R.id.llSmart,true).setGone(R.id.rlAdd,true)
                // The cast relies on `smartType` agreeing with the payload class; a mismatch
                // throws `ClassCastException` during binding.
                setTrigger(holder,item.smart as Trigger)
            }
        }else if (item.smartType==SectionSmart.smartType_condition){
            if (item.smart==null){
                holder.setGone(R.id.llSmart,true).setVisible(R.id.rlAdd,true).setText(R.id.addText,R.string.add_condition)
            }else{
                holder.setVisible(R.id.llSmart,true).setGone(R.id.rlAdd,true)
                setCondition(holder,item.smart as Condition)
            }
        }else if (item.smartType==SectionSmart.smartType_action){
            if (item.smart==null){
                holder.setGone(R.id.llSmart,true).setVisible(R.id.rlAdd,true).setText(R.id.addText,R.string.add_action)
            }else{
                holder.setVisible(R.id.llSmart,true).setGone(R.id.rlAdd,true)
                setAction(holder,item.smart as Action)
            }
        }
    }

    /**
     * `SmartUtils` does all the work here. It returns a pair whose first part becomes the row name
     * and whose second part becomes the detail line, and it also supplies the icon.
     */
    fun setTrigger(holder: BaseViewHolder, trigger: Trigger) {
        val triggerDetailText = SmartUtils.getTriggerDetailText(context, trigger)
        holder.setText(R.id.triggerName, triggerDetailText.first)
                .setText(R.id.triggerDetail, triggerDetailText.second)
                .setImageResource(R.id.icon, SmartUtils.getTriggerIcon(trigger))
    }

    /**
     * Sets the name and a device icon first, then writes the detail from `propIdentifier`.
     * Comparison properties turn `compareMode` into a display symbol ("==" shows "=", ">=" shows
     * "≥", "<=" shows "≤"). An unlisted mode or property writes no detail text.
     */
    fun setCondition(holder: BaseViewHolder, item: Condition) {
        holder.setText(R.id.triggerName, DeviceNameUtils.getDeviceName(item.deviceID, context))
        val deviceID = item.deviceID
        // A null `deviceID` is looked up as an empty string, which yields the unknown icon when no
        // device has that key.
        val device = DeviceManager.getDevice(deviceID?:"")
        if (device == null) {
            holder.setImageResource(R.id.icon, R.mipmap.unknown)
        } else {
            // Looks the device up a second time instead of reusing `device`, so the icon reflects
            // whatever the manager returns at this moment.
            holder.setImageResource(R.id.icon, DeviceTypeUtils.getDevicePic(DeviceManager.getDevice(deviceID?:""), true))
        }
        when (item.propIdentifier) {
            "ThermostatOutdoorTemperature" -> {
                val compareMode = item.compareMode
                // A null value becomes 0, while text that is not an integer, such as "21.5",
                // throws `NumberFormatException`. For example, a value of "25" with mode ">="
                // formats `floor_temperature_is_format` with "≥" and 25.
                val value = item.propValue?.toInt() ?: 0
                when (compareMode) {
                    "==" -> holder.setText(R.id.triggerDetail, context.getString(R.string.floor_temperature_is_format, "=", value))
                    ">" -> holder.setText(R.id.triggerDetail, context.getString(R.string.floor_temperature_is_format, ">", value))
                    ">=" -> holder.setText(R.id.triggerDetail, context.getString(R.string.floor_temperature_is_format, "≥", value))
                    "<" -> holder.setText(R.id.triggerDetail, context.getString(R.string.floor_temperature_is_format, "<", value))
                    "<=" -> holder.setText(R.id.triggerDetail, context.getString(R.string.floor_temperature_is_format, "≤", value))
                }
            }

            "ThermostatSystemMode" -> {
                // Only the five listed mode codes map to strings; any other code leaves the detail
                // unset.
                when (item.propValue?.toInt() ?: 0) {
                    0 -> holder.setText(R.id.triggerDetail, R.string.is_off_mode)
                    1 -> holder.setText(R.id.triggerDetail, R.string.is_auto_mode)
                    4 -> holder.setText(R.id.triggerDetail, R.string.is_manual_mode)
                    8 -> holder.setText(R.id.triggerDetail, R.string.is_dry_mode)
                    9 -> holder.setText(R.id.triggerDetail, R.string.is_sleep_mode)
                }
            }

            "CurrentTiltPercentage" -> {
                val compareMode = item.compareMode
                val value = item.propValue?.toInt() ?: 0
                when (compareMode) {
                    "==" -> holder.setText(R.id.triggerDetail, context.getString(R.string.tilt_is_format, "=", value))
                    ">" -> holder.setText(R.id.triggerDetail, context.getString(R.string.tilt_is_format, ">", value))
                    ">=" -> holder.setText(R.id.triggerDetail, context.getString(R.string.tilt_is_format, "≥", value))
                    "<" -> holder.setText(R.id.triggerDetail, context.getString(R.string.tilt_is_format, "<", value))
                    "<=" -> holder.setText(R.id.triggerDetail, context.getString(R.string.tilt_is_format, "≤", value))
                }
            }

            "ContactSwitchStatus" -> {
                // Only the exact string "1" counts as open; null or any other text shows closed.
                // The same rule applies to the occupancy, on/off and intrusion cases below.
                if (item.propValue == "1")
                    holder.setText(R.id.triggerDetail, R.string.is_open)
                else
                    holder.setText(R.id.triggerDetail, R.string.is_closed)
            }

            "OccupancyState" -> {
                if (item.propValue == "1")
                    holder.setText(R.id.triggerDetail, R.string.is_occupied)
                else
                    holder.setText(R.id.triggerDetail, R.string.is_unoccupied)
                // The sensor-specific icon replaces the generic device picture only when the
                // device exists, so a missing device keeps the unknown icon.
                if (device != null) holder.setImageResource(R.id.icon, R.mipmap.sensor_occupancy)
            }

            "IllumMeasuredValue" -> {
                val compareMode = item.compareMode
                val value = item.propValue?.toInt() ?: 0
                when (compareMode) {
                    "==" -> holder.setText(R.id.triggerDetail, context.getString(R.string.illuminance_is_format, "=", value))
                    ">" -> holder.setText(R.id.triggerDetail, context.getString(R.string.illuminance_is_format, ">", value))
                    ">=" -> holder.setText(R.id.triggerDetail, context.getString(R.string.illuminance_is_format, "≥", value))
                    "<" -> holder.setText(R.id.triggerDetail, context.getString(R.string.illuminance_is_format, "<", value))
                    "<=" -> holder.setText(R.id.triggerDetail, context.getString(R.string.illuminance_is_format, "≤", value))
                }
                if (device != null) holder.setImageResource(R.id.icon, R.mipmap.sensor_illumination)
            }

            "OnOff" -> {
                if (item.propValue == "1")
                    holder.setText(R.id.triggerDetail, R.string.is_turned_on)
                else
                    holder.setText(R.id.triggerDetail, R.string.is_turned_off)
            }

            "MotionSensorIntrusionIndication" -> {
                if (item.propValue == "1")
                    holder.setText(R.id.triggerDetail, R.string.is_alarmed)
                else
                    holder.setText(R.id.triggerDetail, R.string.is_not_alarmed)
                if (device != null) holder.setImageResource(R.id.icon, R.mipmap.sensor_motion)
            }

            "TempMeasuredValue" -> {
                val compareMode = item.compareMode
                val value = item.propValue?.toInt() ?: 0
                when (compareMode) {
                    "==" -> holder.setText(R.id.triggerDetail, context.getString(R.string.temperature_is_format, "=", value))
                    ">" -> holder.setText(R.id.triggerDetail, context.getString(R.string.temperature_is_format, ">", value))
                    ">=" -> holder.setText(R.id.triggerDetail, context.getString(R.string.temperature_is_format, "≥", value))
                    "<" -> holder.setText(R.id.triggerDetail, context.getString(R.string.temperature_is_format, "<", value))
                    "<=" -> holder.setText(R.id.triggerDetail, context.getString(R.string.temperature_is_format, "≤", value))
                }
                if (device != null) holder.setImageResource(R.id.icon, R.mipmap.sensor_temperature)
            }

            "ThermostatLocalTemperature" -> {
                val compareMode = item.compareMode
                val value = item.propValue?.toInt() ?: 0
                when (compareMode) {
                    "==" -> holder.setText(R.id.triggerDetail, context.getString(R.string.room_temperature_is_format, "=", value))
                    ">" -> holder.setText(R.id.triggerDetail, context.getString(R.string.room_temperature_is_format, ">", value))
                    ">=" -> holder.setText(R.id.triggerDetail, context.getString(R.string.room_temperature_is_format, "≥", value))
                    "<" -> holder.setText(R.id.triggerDetail, context.getString(R.string.room_temperature_is_format, "<", value))
                    "<=" -> holder.setText(R.id.triggerDetail, context.getString(R.string.room_temperature_is_format, "≤", value))
                }
            }

            "RelativeHumidity" -> {
                val compareMode = item.compareMode
                val value = item.propValue?.toInt() ?: 0
                when (compareMode) {
                    "==" -> holder.setText(R.id.triggerDetail, context.getString(R.string.humidity_is_format, "=", value))
                    ">" -> holder.setText(R.id.triggerDetail, context.getString(R.string.humidity_is_format, ">", value))
                    ">=" -> holder.setText(R.id.triggerDetail, context.getString(R.string.humidity_is_format, "≥", value))
                    "<" -> holder.setText(R.id.triggerDetail, context.getString(R.string.humidity_is_format, "<", value))
                    "<=" -> holder.setText(R.id.triggerDetail, context.getString(R.string.humidity_is_format, "≤", value))
                }
                if (device != null) holder.setImageResource(R.id.icon, R.mipmap.sensor_humidity)
            }

            "ThermostatAwayMode" -> {
                // Only codes 1 and 2 produce text here; every other value, including a null read
                // as 0, writes no detail.
                when (item.propValue?.toInt() ?: 0) {
                    1 -> holder.setText(R.id.triggerDetail, R.string.is_away_mode)
                    2 -> holder.setText(R.id.triggerDetail, R.string.is_forced_mode)
                }
            }

            "CurrentLevel" -> {
                val compareMode = item.compareMode
                val value = item.propValue?.toInt() ?: 0
                // The same `CurrentLevel` property is worded as a level for curtain devices and as
                // brightness for every other device type.
                val format = if (DeviceTypeUtils.getDeviceType(DeviceManager.getDevice(item.deviceID)) == DeviceType.CURTAIN)
                    R.string.level_is_format else R.string.brightness_is_format
                when (compareMode) {
                    "==" -> holder.setText(R.id.triggerDetail, context.getString(format, "=", value))
                    ">" -> holder.setText(R.id.triggerDetail, context.getString(format, ">", value))
                    ">=" -> holder.setText(R.id.triggerDetail, context.getString(format, "≥", value))
                    "<" -> holder.setText(R.id.triggerDetail, context.getString(format, "<", value))
                    "<=" -> holder.setText(R.id.triggerDetail, context.getString(format, "≤", value))
                }
            }

            "CurrentLiftPercentage" -> {
                val compareMode = item.compareMode
                val value = item.propValue?.toInt() ?: 0
                when (compareMode) {
                    "==" -> holder.setText(R.id.triggerDetail, context.getString(R.string.lift_is_format, "=", value))
                    ">" -> holder.setText(R.id.triggerDetail, context.getString(R.string.lift_is_format, ">", value))
                    ">=" -> holder.setText(R.id.triggerDetail, context.getString(R.string.lift_is_format, "≥", value))
                    "<" -> holder.setText(R.id.triggerDetail, context.getString(R.string.lift_is_format, "<", value))
                    "<=" -> holder.setText(R.id.triggerDetail, context.getString(R.string.lift_is_format, "≤", value))
                }
            }
            else -> {}
        }
    }

    /**
     * Builds a name and an action phrase per action type: group, device or scene. It then sets the
     * icon and writes the detail as the phrase, a comma and the delay text. The name view is
     * written last, for all types.
     */
    fun setAction(holder: BaseViewHolder, action: Action) {
        System.out.println("SmartActionAdapter convert")
        val tvValue = holder.getView<TextView>(R.id.value)
        val ivColor = holder.getView<ImageView>(R.id.color)
        // Both optional views are hidden on every bind, because holders are reused. Only the
        // branches that show a value or a colour make them visible again.
        gone(tvValue)
        gone(ivColor)
        // These stay empty when `action.type` is none of the three handled types, so such a row
        // gets a blank name and no new detail text.
        var triggerName = ""
        var actionText = ""
        when (action.type) {
            "group" -> {
                val groupIdentifier= action.groupIdentifier?:""
                val group = GroupManager.getGroup(groupIdentifier)
                // Falls back to the unknown-group string when the group is missing or its name is
                // null.
                triggerName = if (group?.groupName != null) group.groupName!! else context.getString(R.string.unknown_group)
                // Maps each service identifier to a fixed phrase. An unlisted identifier yields an
                // empty phrase, so the detail starts with the comma.
                actionText = when (action.serviceIdentifier) {
                    "OnOffClusterOn" -> context.getString(R.string.turn_on)
                    "OnOffClusterOff" -> context.getString(R.string.turn_off)
                    "OnOffClusterToggle" -> context.getString(R.string.toggle_on_off)
                    "ColorControlClusterMoveColorTemperatureUp" -> context.getString(R.string.move_color_temperature_up)
                    "ColorControlClusterStepColorTemperatureUp" -> context.getString(R.string.step_color_temperature_up)
                    "ColorControlClusterMoveColorTemperatureDown" -> context.getString(R.string.move_color_temperature_down)
                    "ColorControlClusterStepColorTemperatureDown" -> context.getString(R.string.step_color_temperature_down)
                    "ColorControlClusterMoveColorTemperatureStop" -> context.getString(R.string.stop_moving_color_temperature)
                    "LevelControlClusterMoveUpWithOnOff" -> context.getString(R.string.move_brightness_up)
                    "LevelControlClusterStepUp" -> context.getString(R.string.step_brightness_up)
                    "LevelControlClusterMoveDownWithOnOff" -> context.getString(R.string.move_brightness_down)
                    "LevelControlClusterStepDown" -> context.getString(R.string.step_brightness_down)
                    "LevelControlClusterMoveStop" -> context.getString(R.string.stop_moving_brightness)
                    "ColorControlClusterMoveHueUp" -> context.getString(R.string.move_hue_up)
                    "ColorControlClusterStepHueUp" -> context.getString(R.string.step_hue_up)
                    "ColorControlClusterMoveHueDown" -> context.getString(R.string.move_hue_down)
                    "ColorControlClusterStepHueDown" -> context.getString(R.string.step_hue_down)
                    "ColorControlClusterMoveHueStop" -> context.getString(R.string.stop_moving_hue)
                    "LevelControlClusterMoveToLevelWithOnOff" -> {
                        visible(tvValue)
                        // Reads `Level` from the service parameters; a missing object or key shows
                        // 0 in the value text.
                        tvValue.text = context.getString(R.string.value_percent, action.serviceParams?.asJsonObject?.get("Level")?.asInt ?: 0)
                        context.getString(R.string.set_a_brightness)
                    }
                    "ControlClusterMoveToColorTemperature" -> {
                        visible(tvValue)
                        tvValue.text = context.getString(R.string.cct_format, action.serviceParams?.asJsonObject?.get("ColorTemperature")?.asInt ?: 0)
                        context.getString(R.string.set_a_temperature)
                    }
                    "ControlClusterMoveToHueAndSaturation" -> {
                        visible(ivColor)
                        val hue = action.serviceParams?.asJsonObject?.get("Hue")?.asInt ?: 0
                        val saturation = action.serviceParams?.asJsonObject?.get("Saturation")?.asInt ?: 0
                        // Hue is used directly as degrees, saturation is scaled from a 0 to 100
                        // percentage into 0 to 1, and brightness is fixed at full. For example,
                        // Hue 120 and Saturation 50 give a fully bright, half-saturated green
                        // swatch.
                        val hsv = floatArrayOf(hue.toFloat(), saturation / 100f, 1f)
                        val color = Color.HSVToColor(hsv)
                        ivColor.setImageDrawable(ColorDrawable(color))
                        context.getString(R.string.set_a_color)
                    }
                    else -> ""
                }

                // Only the presence of the group is checked; every known group shares the zone
                // icon.
                if (GroupManager.getGroup(groupIdentifier)== null)
                    holder.setImageResource(R.id.icon, R.mipmap.unknown)
                else
                    holder.setImageResource(R.id.icon, R.mipmap.zone_icon)
                // For example, `OnOffClusterOn` with a delay of 2000 gives the `turn_on` text, ",
                // " and then the lower-cased `then_delay` text followed by 2 seconds and 0
                // milliseconds.
                holder.setText(R.id.triggerDetail, actionText + ", " + setDelayText(action.delay))
            }

            "device" -> {
                val deviceId = action.deviceID?:""
                triggerName = DeviceNameUtils.getDeviceName(deviceId, context)
                // Property-type device actions are described from `propIdentifier` and
                // `propValue`; all other device actions use the service table below.
                if (action.outType == "property") {
                    when (action.propIdentifier) {
                        "ThermostatSystemMode" -> {
                            // An unlisted mode code keeps `actionText` empty, so the detail line
                            // begins with the comma and delay text.
                            actionText = when (action.propValue?.toInt() ?: 0) {
                                0 -> context.getString(R.string.changed_to_off)
                                1 -> context.getString(R.string.changed_to_auto)
                                4 -> context.getString(R.string.changed_to_manual)
                                8 -> context.getString(R.string.changed_to_dry)
                                9 -> context.getString(R.string.changed_to_sleep)
                                else -> actionText
                            }
                        }

                        "ThermostatAwayMode" -> {
                            // Only code 2 has a phrase for this property; every other value leaves
                            // the text empty.
                            actionText = when (action.propValue?.toInt() ?: 0) {
                                2 -> context.getString(R.string.changed_to_forced)
                                else -> actionText
                            }
                        }
                        else -> {}
                    }
                } else {
                    // The same service table as the group branch, plus two window-covering
                    // commands that show a percentage value.
                    actionText = when (action.serviceIdentifier) {
                        "OnOffClusterOn" -> context.getString(R.string.turn_on)
                        "OnOffClusterOff" -> context.getString(R.string.turn_off)
                        "OnOffClusterToggle" -> context.getString(R.string.toggle_on_off)
                        "ColorControlClusterMoveColorTemperatureUp" -> context.getString(R.string.move_color_temperature_up)
                        "ColorControlClusterStepColorTemperatureUp" -> context.getString(R.string.step_color_temperature_up)
                        "ColorControlClusterMoveColorTemperatureDown" -> context.getString(R.string.move_color_temperature_down)
                        "ColorControlClusterStepColorTemperatureDown" -> context.getString(R.string.step_color_temperature_down)
                        "ColorControlClusterMoveColorTemperatureStop" -> context.getString(R.string.stop_moving_color_temperature)
                        "LevelControlClusterMoveUpWithOnOff" -> context.getString(R.string.move_brightness_up)
                        "LevelControlClusterStepUp" -> context.getString(R.string.step_brightness_up)
                        "LevelControlClusterMoveDownWithOnOff" -> context.getString(R.string.move_brightness_down)
                        "LevelControlClusterStepDown" -> context.getString(R.string.step_brightness_down)
                        "LevelControlClusterMoveStop" -> context.getString(R.string.stop_moving_brightness)
                        "ColorControlClusterMoveHueUp" -> context.getString(R.string.move_hue_up)
                        "ColorControlClusterStepHueUp" -> context.getString(R.string.step_hue_up)
                        "ColorControlClusterMoveHueDown" -> context.getString(R.string.move_hue_down)
                        "ColorControlClusterStepHueDown" -> context.getString(R.string.step_hue_down)
                        "ColorControlClusterMoveHueStop" -> context.getString(R.string.stop_moving_hue)
                        "LevelControlClusterMoveToLevelWithOnOff" -> {
                            visible(tvValue)
                            tvValue.text = context.getString(R.string.value_percent, action.serviceParams?.asJsonObject?.get("Level")?.asInt ?: 0)
                            context.getString(R.string.set_a_brightness)
                        }
                        "ControlClusterMoveToColorTemperature" -> {
                            visible(tvValue)
                            tvValue.text = context.getString(R.string.cct_format, action.serviceParams?.asJsonObject?.get("ColorTemperature")?.asInt ?: 0)
                            context.getString(R.string.set_a_temperature)
                        }
                        "ControlClusterMoveToHueAndSaturation" -> {
                            visible(ivColor)
                            val hue = action.serviceParams?.asJsonObject?.get("Hue")?.asInt ?: 0
                            val saturation = action.serviceParams?.asJsonObject?.get("Saturation")?.asInt ?: 0
                            val hsv = floatArrayOf(hue.toFloat(), saturation / 100f, 1f)
                            val color = Color.HSVToColor(hsv)
                            ivColor.setImageDrawable(ColorDrawable(color))
                            context.getString(R.string.set_a_color)
                        }
                        "WindowCoveringGoToLiftPercentage" -> {
                            visible(tvValue)
                            // The lift and tilt commands both read the `Percentage` key; only the
                            // phrase differs between them.
                            tvValue.text = context.getString(R.string.value_percent, action.serviceParams?.asJsonObject?.get("Percentage")?.asInt ?: 0)
                            context.getString(R.string.set_a_lift)
                        }
                        "WindowCoveringGoToTiltPercentage" -> {
                            visible(tvValue)
                            tvValue.text = context.getString(R.string.value_percent, action.serviceParams?.asJsonObject?.get("Percentage")?.asInt ?: 0)
                            context.getString(R.string.set_a_tilt)
                        }
                        else -> ""
                    }
                }

                // A missing device gets the unknown icon; otherwise the picture comes from the
                // device type.
                if (DeviceManager.getDevice(deviceId)  == null)
                    holder.setImageResource(R.id.icon, R.mipmap.unknown)
                else
                    holder.setImageResource(R.id.icon, DeviceTypeUtils.getDevicePic(DeviceManager.getDevice(deviceId), true))
                holder.setText(R.id.triggerDetail, actionText + ", " + setDelayText(action.delay))
            }

            "scenes" -> {
                val scenesIdentifier= action.sceneIdentifier?:""
                val scene = SceneManager.getScene(scenesIdentifier)
                // The resolved name, or the unknown-scene fallback, is both the row name and the
                // argument of the `execute_scene` phrase.
                triggerName = scene?.scenesName ?: context.getString(R.string.unknown_scene)
                actionText = context.getString(R.string.execute_scene, triggerName)
                if (SceneManager.getScene(scenesIdentifier) == null) {
                    holder.setImageResource(R.id.icon, R.mipmap.unknown)
                } else {
                    val icon:String? = SceneManager.getScene(scenesIdentifier)?.config?.img
                    // The `isNullOrEmpty` check smart-casts `icon` to a non-null `String` for the
                    // split below.
                    if (!(icon).isNullOrEmpty()) {
                        // For example, an `img` of "a:2" splits into ["a", "2"], and the icon
                        // becomes `scene_icon_01` plus 2.
                        val iconValue = icon.split(":")
                        try {
                            // the index after ":" is an offset from the first scene icon resource id
                            holder.setImageResource(R.id.icon, iconValue[1].toInt() + R.mipmap.scene_icon_01)
                        } catch (e: Exception) {
                            LogUtils.logE(".code error")
                            e.printStackTrace()
                        }
                    } else
                        holder.setImageResource(R.id.icon, R.mipmap.scene_icon_01)
                }
                holder.setText(R.id.triggerDetail, actionText + ", " + setDelayText(action.delay))
            }

        }
        // Written after the `when`, so every branch only has to fill `triggerName`.
        holder.setText(R.id.triggerName, triggerName)
    }


    /**
     * Splits a millisecond count into hours, minutes, seconds and milliseconds by repeated
     * division and remainder. It returns the most compact phrase for the largest nonzero unit. For
     * example, 3723500 gives 500 ms, then 3723 s, which splits into 3 s and 62 min, which splits
     * into 2 min and 1 h, so the hour branch formats `delay_format` with 1, 2, 3 and 500.
     */
    private fun setDelayText(delay: Int): String {
        val remainder = delay % 1000
        var temp = (delay / 1000)
        val remainderSecond = temp % 60
        temp /= 60
        val remainderMinute = temp % 60
        val hour = temp / 60
        // When there is no whole second, 0 gives the `no_delay` phrase and, for example, 250 gives
        // the `then_delay` phrase followed by 250 milliseconds.
        if (hour == 0 && remainderMinute == 0 && remainderSecond == 0) if (remainder == 0) return context.getString(R.string.no_delay).lowercase()else return context.getString(R.string.then_delay).lowercase() + " " + remainder + context.getString(R.string.millisecond_abb)
        // Under one minute, 1500 gives 1 second and 500 milliseconds. Under one hour, minutes,
        // seconds and milliseconds are listed. From one hour up, `delay_format` receives all four
        // parts. A negative delay gives negative parts, because Kotlin's `/` and `%` truncate
        // toward zero.
        return if (hour == 0 && remainderMinute == 0) context.getString(R.string.then_delay).lowercase() + " " + remainderSecond + context.getString(R.string.second_abb) + " " + remainder + context.getString(R.string.millisecond_abb)
        else if (hour == 0) context.getString(R.string.then_delay).lowercase() + " " + remainderMinute + context.getString(R.string.minute_abb) + " " + remainderSecond + context.getString(R.string.second_abb) + " " + remainder + context.getString(R.string.millisecond_abb)
        else context.getString(R.string.then_delay).lowercase() + " " + context.getString(R.string.delay_format, hour, remainderMinute, remainderSecond, remainder)
    }
}
