/*
 * Builds and shows the lists from which the smart editors pick a trigger, condition or action.
 * SmartOptions turns a device or a room into SmartChoice rows, each holding a label, an icon, a
 * target destination and the argument Bundle for that destination. SmartListFragment shows such
 * rows through SmartChoiceAdapter and navigates to a row's destination with its arguments when the
 * row is tapped. Subclasses supply title() and choices(), or replace showList() or onChoice() when
 * they need another adapter or another result for a tap. initView binds the toolbar first and
 * calls showList() last, so those overrides can rely on the views set in initRootView.
 */
package com.lorralix.meribee.rootview.smartview

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorralix.meribee.BaseFragment
import com.lorralix.meribee.R
import com.lorralix.meribee.bean.DeviceType
import com.lorralix.meribee.bean.GenericType
import com.lorralix.meribee.bean.SensorType
import com.lorralix.meribee.bean.TslManager
import com.lorralix.meribee.bean.mqttsub.Device
import com.lorralix.meribee.databinding.ToolbarBinding
import com.lorralix.meribee.gone
import com.lorralix.meribee.utils.DeviceTypeUtils
import kotlin.math.roundToInt

/** One row of a smart picker: its label and icon, and the screen (with its arguments) a tap opens. */
class SmartChoice(val name: String, val icon: Int, val destId: Int, val args: Bundle)

/**
 * The list passed in becomes the adapter's data, so a clicked position indexes the same rows that
 * choices() returned.
 */
class SmartChoiceAdapter(data: ArrayList<SmartChoice>) :
    BaseQuickAdapter<SmartChoice, BaseViewHolder>(R.layout.item_smart_choose, data) {
    override fun convert(holder: BaseViewHolder, item: SmartChoice) {
        holder.setText(R.id.deviceName, item.name).setImageResource(R.id.deviceIcon, item.icon)
    }
}

/** Frame of the picker screens: a toolbar and one list; a tap on a choice opens its screen. */
abstract class SmartListFragment : BaseFragment() {
    /**
     * Both views are set in initRootView, and initView, the title and the list code read them, so
     * nothing may touch them before the root is inflated.
     */
    lateinit var head: ToolbarBinding
    lateinit var rcv: RecyclerView

    override fun initRootView(inflater: LayoutInflater): View {
        // Inflated with no parent and not attached; the returned root is handed back to
        // BaseFragment.
        val root = inflater.inflate(R.layout.fragment_smart_list, null, false)
        head = ToolbarBinding.bind(root.findViewById(R.id.headView))
        rcv = root.findViewById(R.id.rcv)
        return root
    }

    override fun initView() {
        super.initView()
        initToolbar(head.toolBar)
        // A picker has no done step, because tapping a row is itself the choice.
        head.done.gone()
        head.title.text = title()
        // Called after the toolbar and title are set, so a showList override finds the views
        // ready.
        showList()
    }

    abstract fun title(): String

    /**
     * Empty by default, so a subclass that replaces showList with its own adapter does not need to
     * override this.
     */
    open fun choices(): ArrayList<SmartChoice> = ArrayList()

    open fun showList() {
        val adapter = SmartChoiceAdapter(choices())
        rcv.adapter = adapter
        // The listener reads adapter.data when the tap happens, so a position always maps to a row
        // of this adapter.
        adapter.setOnItemClickListener { _, _, position -> onChoice(adapter.data[position]) }
    }

    open fun onChoice(choice: SmartChoice) {
        // The row's args become the destination's arguments. Rows built with destId 0, as in
        // ZigbeeDevicesFragment, are not destinations, so they depend on an override of this
        // method.
        findNavController().navigate(choice.destId, choice.args)
    }
}

/**
 * What a device or a room offers as trigger, condition or action, with the same texts SmartAddAdapter and
 * SmartUtils show for them, and the value ranges of the numeric properties.
 */
object SmartOptions {
    /**
     * These values are also passed as the "smart" argument. deviceChoices treats any value other
     * than 0 or 1 as an action.
     */
    const val SMART_TRIGGER = 0
    const val SMART_CONDITION = 1
    const val SMART_ACTION = 2

    /** Texts of the device and group services. */
    val serviceTexts = linkedMapOf(
        "OnOffClusterOn" to R.string.turn_on,
        "OnOffClusterOff" to R.string.turn_off,
        "OnOffClusterToggle" to R.string.toggle_on_off,
        "LevelControlClusterMoveToLevelWithOnOff" to R.string.set_a_brightness,
        "ControlClusterMoveToColorTemperature" to R.string.set_a_temperature,
        "ControlClusterMoveToHueAndSaturation" to R.string.set_a_color,
        "WindowCoveringGoToLiftPercentage" to R.string.set_a_lift,
        "WindowCoveringGoToTiltPercentage" to R.string.set_a_tilt,
        "ColorControlClusterMoveColorTemperatureUp" to R.string.move_color_temperature_up,
        "ColorControlClusterStepColorTemperatureUp" to R.string.step_color_temperature_up,
        "ColorControlClusterMoveColorTemperatureDown" to R.string.move_color_temperature_down,
        "ColorControlClusterStepColorTemperatureDown" to R.string.step_color_temperature_down,
        "ColorControlClusterMoveColorTemperatureStop" to R.string.stop_moving_color_temperature,
        "LevelControlClusterMoveUpWithOnOff" to R.string.move_brightness_up,
        "LevelControlClusterStepUp" to R.string.step_brightness_up,
        "LevelControlClusterMoveDownWithOnOff" to R.string.move_brightness_down,
        "LevelControlClusterStepDown" to R.string.step_brightness_down,
        "LevelControlClusterMoveStop" to R.string.stop_moving_brightness,
        "ColorControlClusterMoveHueUp" to R.string.move_hue_up,
        "ColorControlClusterStepHueUp" to R.string.step_hue_up,
        "ColorControlClusterMoveHueDown" to R.string.move_hue_down,
        "ColorControlClusterStepHueDown" to R.string.step_hue_down,
        "ColorControlClusterMoveHueStop" to R.string.stop_moving_hue
    )

    /** Device properties an action sets, value to text. */
    val actionProperties = mapOf(
        "ThermostatSystemMode" to linkedMapOf(
            0 to R.string.changed_to_off, 1 to R.string.changed_to_auto, 4 to R.string.changed_to_manual,
            8 to R.string.changed_to_dry, 9 to R.string.changed_to_sleep
        ),
        "ThermostatAwayMode" to linkedMapOf(2 to R.string.changed_to_forced)
    )

    /** Condition properties with discrete states, value to text. */
    val conditionStates = mapOf(
        "OnOff" to linkedMapOf(1 to R.string.is_turned_on, 0 to R.string.is_turned_off),
        "ContactSwitchStatus" to linkedMapOf(1 to R.string.is_open, 0 to R.string.is_closed),
        "OccupancyState" to linkedMapOf(1 to R.string.is_occupied, 0 to R.string.is_unoccupied),
        "MotionSensorIntrusionIndication" to linkedMapOf(1 to R.string.is_alarmed, 0 to R.string.is_not_alarmed),
        "ThermostatSystemMode" to linkedMapOf(
            0 to R.string.is_off_mode, 1 to R.string.is_auto_mode, 4 to R.string.is_manual_mode,
            8 to R.string.is_dry_mode, 9 to R.string.is_sleep_mode
        ),
        "ThermostatAwayMode" to linkedMapOf(1 to R.string.is_away_mode, 2 to R.string.is_forced_mode)
    )

    /** Numeric condition properties: label, unit and the range used when the TSL gives none. */
    class NumberProp(val label: Int, val unit: String, val min: Int, val max: Int)

    /**
     * number() looks up its property here with !!, so every property passed to number() must be a
     * key of this map. The min and max values serve as tslRange defaults.
     */
    val conditionNumbers = mapOf(
        "TempMeasuredValue" to NumberProp(R.string.sb_temperature, "℃", -273, 328),
        "ThermostatLocalTemperature" to NumberProp(R.string.sb_room_temperature, "℃", -273, 328),
        "ThermostatOutdoorTemperature" to NumberProp(R.string.sb_floor_temperature, "℃", -273, 328),
        "RelativeHumidity" to NumberProp(R.string.sb_humidity, "%", 0, 100),
        "IllumMeasuredValue" to NumberProp(R.string.sb_illuminance, "lux", 1, 3576000),
        "CurrentLevel" to NumberProp(R.string.sb_brightness, "%", 0, 100),
        "CurrentLiftPercentage" to NumberProp(R.string.sb_lift, "%", 0, 100),
        "CurrentTiltPercentage" to NumberProp(R.string.sb_tilt, "%", 0, 100)
    )

    /** The range of a property from the device's TSL (specs min/max), or the given default. */
    fun tslRange(deviceId: String, identifier: String, min: Int, max: Int): Pair<Int, Int> {
        // Falls back to the given defaults when the device has no TSL or the TSL has no property
        // with this identifier.
        val property = TslManager.getTsl(deviceId)?.properties?.firstOrNull { it.identifier == identifier }
            ?: return Pair(min, max)
        // A missing spec (null before asFloat), a value that is not a number, or NaN in roundToInt
        // throws, and the catch then returns both defaults, even if only one spec failed. Example:
        // specs min 0.5 and max 99.6 give Pair(1, 100).
        return try {
            Pair(property.dataType.specs["min"].asFloat.roundToInt(), property.dataType.specs["max"].asFloat.roundToInt())
        } catch (e: Exception) {
            Pair(min, max)
        }
    }

    /** Services a group (room) action can call. */
    val groupServices = listOf(
        "OnOffClusterOn", "OnOffClusterOff", "OnOffClusterToggle", "LevelControlClusterMoveToLevelWithOnOff",
        "ControlClusterMoveToColorTemperature", "ControlClusterMoveToHueAndSaturation"
    )

    /**
     * Builds one row per entry of groupServices, in list order, all opening editZoneActionDest in
     * add mode for this room. The !! lookup requires each group service to have a text in
     * serviceTexts; all six have one.
     */
    fun groupChoices(context: Context, groupId: String): ArrayList<SmartChoice> {
        val list = ArrayList<SmartChoice>()
        groupServices.forEach {
            list.add(
                SmartChoice(
                    context.getString(serviceTexts[it]!!), R.mipmap.zone_icon, R.id.editZoneActionDest,
                    bundleOf("isAdd" to true, "zoneId" to groupId, "serviceIdentifier" to it)
                )
            )
        }
        return list
    }

    /**
     * Both switches and GreenPower generic devices count as switches here. They offer only
     * button-press triggers, with no conditions and no actions.
     */
    private fun isSwitch(device: Device): Boolean {
        val type = DeviceTypeUtils.getDeviceType(device)
        return type == DeviceType.SWITCH ||
                (type == DeviceType.GENERIC && DeviceTypeUtils.getGenericType(device) == GenericType.GreenPower)
    }

    /** Icon of a 4-in-1 sensor's measurement (sensorType 0 motion, 1 temperature, 2 humidity, 3 illuminance). */
    val sensorIcons = listOf(
        R.mipmap.sensor_motion, R.mipmap.sensor_temperature, R.mipmap.sensor_humidity, R.mipmap.sensor_illumination
    )

    /**
     * The choices of one device for smart 0 (trigger), 1 (condition) or 2 (action); each opens the add form with
     * isAdd, deviceId, serviceIdentifier, intValue and sensorType.
     */
    fun deviceChoices(context: Context, smart: Int, device: Device): ArrayList<SmartChoice> {
        val list = ArrayList<SmartChoice>()
        // Every row uses this picture except the 4-in-1 sensor rows, which use sensorIcons
        // instead.
        val pic = DeviceTypeUtils.getDevicePic(device, true)
        // Any smart value other than trigger or condition falls through to the action form.
        val dest = when (smart) {
            SMART_TRIGGER -> R.id.editTriggerDest
            SMART_CONDITION -> R.id.editConditionDest
            else -> R.id.editActionDest
        }
        // A sensorType of -1 marks a row that is not part of a 4-in-1 sensor: it gets the device
        // picture, and the bundle stores sensorType 0 because of maxOf. A 4-in-1 index must be
        // 0..3 to stay inside sensorIcons. Example: add(text, "TempMeasuredValue", 0, 1) gives the
        // temperature icon with sensorType 1. add(text, "OnOffClusterOn") gives the device picture
        // with intValue 0 and sensorType 0.
        fun add(text: Int, sid: String, intValue: Int = 0, sensorType: Int = -1) {
            list.add(
                SmartChoice(
                    context.getString(text), if (sensorType >= 0) sensorIcons[sensorType] else pic, dest,
                    bundleOf(
                        "isAdd" to true, "deviceId" to device.deviceID, "serviceIdentifier" to sid,
                        "intValue" to intValue, "sensorType" to maxOf(sensorType, 0)
                    )
                )
            )
        }
        // Adds one row per discrete value, in the map's insertion order, with the value stored as
        // intValue. Example: "OnOff" gives a row with 1 (is turned on) and then a row with 0 (is
        // turned off). The property must be a key of conditionStates.
        fun states(prop: String, sensorType: Int = -1) {
            conditionStates[prop]!!.forEach { (value, text) -> add(text, prop, value, sensorType) }
        }
        // Adds a single row with intValue 0, because a numeric condition carries no value in the
        // row.
        fun number(prop: String, sensorType: Int = -1) {
            add(conditionNumbers[prop]!!.label, prop, 0, sensorType)
        }
        val type = DeviceTypeUtils.getDeviceType(device)
        // Read for every device, but only the SENSOR branches use it.
        val sensorType = DeviceTypeUtils.getSensorType(device)
        when (smart) {
            // The first matching case wins. Switches are tested before the type, so a GreenPower
            // generic device never reaches the final "known type" case.
            SMART_TRIGGER -> when {
                isSwitch(device) -> {
                    // A single-key switch offers only key 4, labelled with the button texts. A
                    // four-key switch offers keys 1 to 4, giving 4 press rows followed by 4 hold
                    // rows, 8 in all; a single key gives 2 rows, both with intValue 4.
                    val single = device.config?.deviceType == Device.Config.SWITCH_KEY_1
                    val keys = if (single) listOf(4) else listOf(1, 2, 3, 4)
                    // Both text lists are indexed by key minus 1, so slot 3 serves key 4 of a
                    // four-key switch and also the only key of a single-key switch.
                    val pressed = listOf(
                        R.string.top_left_pressed, R.string.bottom_left_pressed, R.string.bottom_right_pressed,
                        if (single) R.string.button_pressed else R.string.top_right_pressed
                    )
                    val hold = listOf(
                        R.string.top_left_hold, R.string.bottom_left_hold, R.string.bottom_right_hold,
                        if (single) R.string.button_hold else R.string.top_right_hold
                    )
                    keys.forEach { add(pressed[it - 1], "ShortPressEvent", it) }
                    keys.forEach { add(hold[it - 1], "LongPressStartEvent", it) }
                }
                type == DeviceType.SENSOR -> {
                    // A 4-in-1 sensor gets the motion, temperature, humidity and illuminance rows,
                    // each tagged with its index 0 to 3, which matches sensorIcons. A
                    // single-purpose sensor gets the same rows for its one kind, tagged -1. Door
                    // and occupancy rows never come from a 4-in-1.
                    val s4 = sensorType == SensorType.Sensor4In1
                    if (sensorType == SensorType.DoorSensor) {
                        add(R.string.turned_open, "ContactSwitchStatus", 1)
                        add(R.string.turned_closed, "ContactSwitchStatus", 0)
                    }
                    if (sensorType == SensorType.OccupancySensor) {
                        add(R.string.turned_occupied, "OccupancyState", 1)
                        add(R.string.turned_unoccupied, "OccupancyState", 0)
                    }
                    if (s4 || sensorType == SensorType.MotionSensor) {
                        add(R.string.turned_alarmed, "MotionSensorIntrusionIndication", 1, if (s4) 0 else -1)
                        add(R.string.turned_not_alarmed, "MotionSensorIntrusionIndication", 0, if (s4) 0 else -1)
                    }
                    if (s4 || sensorType == SensorType.TemperatureSensor)
                        add(R.string.temperature_changed, "TempMeasuredValue", 0, if (s4) 1 else -1)
                    if (s4 || sensorType == SensorType.HumiditySensor)
                        add(R.string.humidity_changed, "RelativeHumidity", 0, if (s4) 2 else -1)
                    if (s4 || sensorType == SensorType.IlluminationSensor)
                        add(R.string.illuminance_changed, "IllumMeasuredValue", 0, if (s4) 3 else -1)
                }
                type == DeviceType.HVAC -> {
                    // Reuses the system-mode entries of actionProperties, giving five rows with
                    // values 0, 1, 4, 8 and 9. Away mode is added by hand because actionProperties
                    // holds only value 2 for it.
                    actionProperties["ThermostatSystemMode"]!!.forEach { (v, t) -> add(t, "ThermostatSystemMode", v) }
                    add(R.string.room_temperature_changed, "ThermostatLocalTemperature")
                    add(R.string.floor_temperature_changed, "ThermostatOutdoorTemperature")
                    add(R.string.changed_to_away, "ThermostatAwayMode", 1)
                    add(R.string.changed_to_forced, "ThermostatAwayMode", 2)
                }
                type == DeviceType.LIGHT -> {
                    add(R.string.turned_on, "OnOffClusterOn")
                    add(R.string.turned_off, "OnOffClusterOff")
                    add(R.string.brightness_changed, "LevelControlClusterMoveToLevelWithOnOff")
                }
                // Any other known type, curtains included, gets on and off triggers; UNKNOWN gets
                // none.
                type != DeviceType.UNKNOWN -> {
                    add(R.string.turned_on, "OnOffClusterOn")
                    add(R.string.turned_off, "OnOffClusterOff")
                }
            }
            SMART_CONDITION -> when {
                // The empty branch gives switches no conditions and also keeps them out of the
                // final OnOff case.
                isSwitch(device) -> {}
                type == DeviceType.SENSOR -> {
                    val s4 = sensorType == SensorType.Sensor4In1
                    if (sensorType == SensorType.DoorSensor) states("ContactSwitchStatus")
                    if (sensorType == SensorType.OccupancySensor) states("OccupancyState")
                    if (s4 || sensorType == SensorType.MotionSensor) states("MotionSensorIntrusionIndication", if (s4) 0 else -1)
                    if (s4 || sensorType == SensorType.TemperatureSensor) number("TempMeasuredValue", if (s4) 1 else -1)
                    if (s4 || sensorType == SensorType.HumiditySensor) number("RelativeHumidity", if (s4) 2 else -1)
                    if (s4 || sensorType == SensorType.IlluminationSensor) number("IllumMeasuredValue", if (s4) 3 else -1)
                }
                type == DeviceType.HVAC -> {
                    states("ThermostatSystemMode")
                    number("ThermostatLocalTemperature")
                    number("ThermostatOutdoorTemperature")
                    states("ThermostatAwayMode")
                }
                type == DeviceType.CURTAIN -> {
                    number("CurrentLiftPercentage")
                    number("CurrentTiltPercentage")
                }
                type == DeviceType.LIGHT -> {
                    states("OnOff")
                    number("CurrentLevel")
                }
                // Any other known type offers only the on/off state.
                type != DeviceType.UNKNOWN -> states("OnOff")
            }
            else -> when {
                // Listed here so that these types get no actions; without this case, UNKNOWN would
                // fall to the on/off/toggle branch.
                isSwitch(device) || type == DeviceType.SENSOR || type == DeviceType.UNKNOWN -> {}
                // mapOf keeps insertion order, so this yields the five system modes followed by
                // forced away, 6 rows in all.
                type == DeviceType.HVAC -> actionProperties.forEach { (prop, values) ->
                    values.forEach { (v, t) -> add(t, prop, v) }
                }
                // Curtains get on, off, lift and tilt, each labelled with its serviceTexts entry.
                type == DeviceType.CURTAIN -> listOf(
                    "OnOffClusterOn", "OnOffClusterOff", "WindowCoveringGoToLiftPercentage", "WindowCoveringGoToTiltPercentage"
                ).forEach { add(serviceTexts[it]!!, it) }
                type == DeviceType.LIGHT -> {
                    val tsl = TslManager.getTsl(device.deviceID)
                    // The first four services (on, off, toggle, level) are always offered.
                    // Example: a TSL listing only ControlClusterMoveToColorTemperature gives 5
                    // rows.
                    listOf(
                        "OnOffClusterOn", "OnOffClusterOff", "OnOffClusterToggle", "LevelControlClusterMoveToLevelWithOnOff",
                        "ControlClusterMoveToColorTemperature", "ControlClusterMoveToHueAndSaturation"
                    ).forEachIndexed { i, sid ->
                        // Colour services only for lights whose TSL offers them (all of them without a TSL).
                        if (i < 4 || tsl == null || tsl.services.any { it.identifier == sid }) add(serviceTexts[sid]!!, sid)
                    }
                }
                else -> listOf("OnOffClusterOn", "OnOffClusterOff", "OnOffClusterToggle").forEach { add(serviceTexts[it]!!, it) }
            }
        }
        // The list is empty when the device offers nothing for this kind; SmartDevicesFragment
        // uses that to leave the device out of its list.
        return list
    }
}
