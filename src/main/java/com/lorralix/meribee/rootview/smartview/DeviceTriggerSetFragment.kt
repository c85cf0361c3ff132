/*
 * Builds a screen that creates or edits one scene trigger for a single device and hands the result
 * back over EventBus. initCreate reads isAdd, serviceIdentifier and deviceId from the arguments.
 * initView then either builds a fresh Trigger in the shared companion slot (add) or reads the one
 * already stored there (edit), sets the state label for the identifier, and shows a numeric field
 * or a brightness slider where one applies. The range helpers set min and max, which doSave checks
 * the typed value against before it posts TriggerAdd or TriggerEdit; the remove button posts
 * TriggerDelete, and both pop back to sceneAdd.
 */
package com.lorralix.meribee.rootview.smartview

import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.widget.SeekBar
import androidx.navigation.fragment.findNavController
import com.lorralix.meribee.BaseFragment
import com.lorralix.meribee.R
import com.lorralix.meribee.bean.DeviceManager
import com.lorralix.meribee.bean.DevicePropertyManager
import com.lorralix.meribee.bean.SensorType
import com.lorralix.meribee.bean.TslManager
import com.lorralix.meribee.bean.mqttpub.Trigger
import com.lorralix.meribee.bean.mqttsub.Device
import com.lorralix.meribee.databinding.FragmentActionBinding
import com.lorralix.meribee.event.TriggerEvent
import com.lorralix.meribee.gone
import com.lorralix.meribee.utils.DeviceNameUtils
import com.lorralix.meribee.utils.DeviceTypeUtils
import com.lorralix.meribee.utils.ToastUtil
import com.lorralix.meribee.visible
import org.greenrobot.eventbus.EventBus
import kotlin.math.roundToInt

class DeviceTriggerSetFragment : BaseFragment() {

    companion object {
        /**
         * Shared by every instance and kept after this fragment is gone. Add mode replaces it in
         * initView, while edit mode reads it with !!, so it must be non-null before this screen
         * opens in edit mode. Every listener here changes this object in place, and the posted
         * TriggerEvent carries that same object.
         */
        var trigger: Trigger? = null
    }

    lateinit var binding: FragmentActionBinding
    /**
     * Chooses between building a new trigger and showing the stored one; false when the argument
     * is missing.
     */
    var isAdd = false
    /**
     * Inclusive bounds for doSave's range check. Only the four numeric setup helpers assign min
     * and max, and doSave checks them only for the identifiers that reach those helpers.
     */
    var min = 0
    var max = 0
    /**
     * Picks both how a new trigger is built and which controls are shown; an empty value matches
     * no branch in either when block.
     */
    var serviceIdentifier = ""
    var deviceId = ""

    override fun initRootView(inflater: LayoutInflater): View {
        binding = FragmentActionBinding.inflate(inflater)
        return binding.root
    }

    override fun initCreate() {
        super.initCreate()
        // With no arguments bundle the screen falls back to edit mode with empty identifiers.
        isAdd = arguments?.getBoolean("isAdd", false) ?: false
        serviceIdentifier = arguments?.getString("serviceIdentifier", "") ?: ""
        deviceId = arguments?.getString("deviceId", "") ?: ""
    }

    override fun initView() {
        super.initView()
        initToolbar(binding.headView.toolBar)
        val device = DeviceManager.getDevice(deviceId)
        // For Sensor4In1 devices the icon follows the sensorType argument: 0 motion, 1
        // temperature, 2 humidity, 3 illumination. getInt returns 0 when the key is absent, and
        // any other value keeps the layout's own icon.
        if (DeviceTypeUtils.getSensorType(device) == SensorType.Sensor4In1) {
            val sensorType: Int = arguments?.getInt("sensorType") ?: 0
            when (sensorType) {
                0 -> binding.icon.setImageResource(R.mipmap.sensor_motion)
                1 -> binding.icon.setImageResource(R.mipmap.sensor_temperature)
                2 -> binding.icon.setImageResource(R.mipmap.sensor_humidity)
                3 -> binding.icon.setImageResource(R.mipmap.sensor_illumination)
            }
        } else {
            binding.icon.setImageResource(DeviceTypeUtils.getDevicePic(DeviceManager.getDevice(deviceId), true))
        }
        binding.name.text = DeviceNameUtils.getDeviceName(deviceId, requireContext())
        if (isAdd) {
            binding.headView.title.setText(R.string.add_trigger)
            val deviceProperty = DevicePropertyManager.getDeviceProperty(deviceId)
            // Default new trigger: a property trigger on OnOff compared with "==", valued at the
            // cached currentLevel, or 100 when no property is cached. Identifiers with no branch
            // below keep this default. The "==" stays for every property trigger, so the compare
            // group starts on equal.
            trigger = Trigger("device", deviceId, Trigger.Method.property, "OnOff", "==", (deviceProperty?.currentLevel
                    ?: 100).toString())

            when (serviceIdentifier) {
                "ContactSwitchStatus" -> {
                    // The preset value comes from the caller's intValue argument and is stored as
                    // text, for example 1 becomes "1".
                    val intValue = arguments?.getInt("intValue", 0)
                    trigger?.propIdentifier = "ContactSwitchStatus"
                    trigger?.propValue = intValue.toString()
                }
                "OccupancyState" -> {
                    val intValue = arguments?.getInt("intValue", 0)
                    trigger?.propIdentifier = "OccupancyState"
                    trigger?.propValue = intValue.toString()
                }
                "ShortPressEvent" -> {
                    val intValue = arguments?.getInt("intValue", 0)
                    // Button triggers switch to the event method; EventParams holds the key id
                    // that the label branch reads later.
                    trigger?.method = Trigger.Method.event
                    trigger?.event = "ShortPressEvent"
                    trigger?.eventParams = Trigger.EventParams(intValue)
                }
                "LongPressStartEvent" -> {
                    val intValue = arguments?.getInt("intValue", 0)
                    trigger?.method = Trigger.Method.event
                    trigger?.event = "LongPressStartEvent"
                    trigger?.eventParams = Trigger.EventParams(intValue)
                }
                "RelativeHumidity" -> {
                    trigger?.propIdentifier = "RelativeHumidity"
                    trigger?.propValue = "0"
                }
                "MotionSensorIntrusionIndication" -> {
                    val intValue = arguments?.getInt("intValue", 0)
                    trigger?.propIdentifier = "MotionSensorIntrusionIndication"
                    trigger?.propValue = intValue.toString()
                }
                "IllumMeasuredValue" -> {
                    trigger?.propIdentifier = "IllumMeasuredValue"
                    trigger?.propValue = "1"
                }
                "TempMeasuredValue" -> {
                    trigger?.propIdentifier = "TempMeasuredValue"
                    trigger?.propValue = "0"
                }
                "LevelControlClusterMoveToLevelWithOnOff" -> {
                    // A brightness trigger is stored under CurrentLevel and seeded with the cached
                    // level or 100, the same value setBrView puts on the slider.
                    trigger?.propIdentifier = "CurrentLevel"
                    trigger?.propValue = (DevicePropertyManager.getDeviceProperty(deviceId)?.currentLevel
                            ?: 100).toString()
                }
                "ThermostatOutdoorTemperature" -> {
                    trigger?.propIdentifier = "ThermostatOutdoorTemperature"
                    trigger?.propValue = "0"
                }
                "ThermostatLocalTemperature" -> {
                    trigger?.propIdentifier = "ThermostatLocalTemperature"
                    trigger?.propValue = "0"
                }
                "OnOffClusterOn" -> {
                    trigger?.propIdentifier = "OnOff"
                    trigger?.propValue = "1"
                }
                "OnOffClusterOff" -> {
                    trigger?.propIdentifier = "OnOff"
                    trigger?.propValue = "0"
                }
                "ThermostatAwayMode" -> {
                    trigger?.propIdentifier = "ThermostatAwayMode"
                    val intValue = arguments?.getInt("intValue", 0)
                    trigger?.propValue = intValue.toString()
                }
                "ThermostatSystemMode" -> {
                    val intValue = arguments?.getInt("intValue", 0)
                    trigger?.propIdentifier = "ThermostatSystemMode"
                    trigger?.propValue = intValue.toString()
                }
            }
        } else {
            binding.headView.title.setText(R.string.edit_trigger)
            // Edit mode does not rebuild the trigger, so the when block below labels whatever
            // values the stored trigger already holds.
            binding.remove.visible()
        }

        // Second pass sets the state label from the trigger's values. For discrete states, edit
        // mode hides done, leaving only remove or back. Example: ContactSwitchStatus with
        // propValue "0" shows turned_closed, and any other number shows turned_open; a null value
        // counts as 0.
        when (serviceIdentifier) {
            "ContactSwitchStatus" -> {
                binding.state.setText(if ((trigger!!.propValue?.toInt() ?: 0) == 0) R.string.turned_closed else R.string.turned_open)
                if (!isAdd) {
                    binding.headView.done.gone()
                }
            }
            "OccupancyState" -> {
                binding.state.setText(if ((trigger!!.propValue?.toInt() ?: 0) == 0) R.string.turned_unoccupied else R.string.turned_occupied)
                if (!isAdd) {
                    binding.headView.done.gone()
                }
            }
            "MotionSensorIntrusionIndication" -> {
                binding.state.setText(if ((trigger!!.propValue?.toInt() ?: 0) == 0) R.string.turned_not_alarmed else R.string.turned_alarmed)
                if (!isAdd) {
                    binding.headView.done.gone()
                }
            }
            "IllumMeasuredValue" -> {
                binding.state.setText(R.string.illuminance_changed)
                setIllum()
            }
            "TempMeasuredValue" -> {
                binding.state.setText(R.string.temperature_changed)
                setTemperature()
            }
            "ShortPressEvent" -> {
                // Event triggers clear the property fields, including the default "==", so only
                // event and eventParams are kept.
                trigger?.propIdentifier = null
                trigger?.propValue = null
                trigger?.compareMode = null
                // Key ids 1 to 4 pick the label. Id 4 reads as the single button on a SWITCH_KEY_1
                // device and as top right otherwise. Any other id leaves the label unset.
                when (trigger!!.eventParams?.id) {
                    1 -> binding.state.setText(R.string.top_left_pressed)
                    2 -> binding.state.setText(R.string.bottom_left_pressed)
                    3 -> binding.state.setText(R.string.bottom_right_pressed)
                    4 -> {
                        val device = DeviceManager.getDevice(deviceId)
                        val type = device?.config?.deviceType
                        if (type == Device.Config.SWITCH_KEY_1) {
                            binding.state.setText(R.string.button_pressed)
                        } else {
                            binding.state.setText(R.string.top_right_pressed)
                        }
                    }
                }
                if (!isAdd) {
                    binding.headView.done.gone()
                }
            }
            "LongPressStartEvent" -> {
                trigger?.propIdentifier = null
                trigger?.propValue = null
                trigger?.compareMode = null
                when (trigger!!.eventParams?.id) {
                    1 -> binding.state.setText(R.string.top_left_hold)
                    2 -> binding.state.setText(R.string.bottom_left_hold)
                    3 -> binding.state.setText(R.string.bottom_right_hold)
                    4 -> {
                        val device = DeviceManager.getDevice(deviceId)
                        val type = device?.config?.deviceType
                        if (type == Device.Config.SWITCH_KEY_1) {
                            binding.state.setText(R.string.button_hold)
                        } else {
                            binding.state.setText(R.string.top_right_hold)
                        }
                    }
                }
                if (!isAdd) {
                    binding.headView.done.gone()
                }
            }
            "RelativeHumidity" -> {
                binding.state.setText(R.string.humidity_changed)
                setHumidity()
            }
            "LevelControlClusterMoveToLevelWithOnOff" -> {
                binding.state.setText(R.string.brightness_changed)
                setBrView()
            }
            "CurrentLevel" -> {
                binding.state.setText(R.string.brightness_changed)
                setBrView()
            }
            "ThermostatLocalTemperature" -> {
                binding.state.setText(R.string.room_temperature_changed)
                setThermostatTemperature()
            }
            "ThermostatOutdoorTemperature" -> {
                binding.state.setText(R.string.floor_temperature_changed)
                setThermostatTemperature()
            }
            "ThermostatSystemMode" -> {
                // A null value counts as 0, so it shows changed_to_off. Codes 1, 4, 8 and 9 have
                // their own labels, and any other code leaves the label unset.
                when (trigger!!.propValue?.toInt() ?: 0) {
                    0 -> binding.state.setText(R.string.changed_to_off)
                    1 -> binding.state.setText(R.string.changed_to_auto)
                    4 -> binding.state.setText(R.string.changed_to_manual)
                    8 -> binding.state.setText(R.string.changed_to_dry)
                    9 -> binding.state.setText(R.string.changed_to_sleep)
                    else -> {
                        // ignore
                    }
                }
                if (!isAdd) {
                    binding.headView.done.gone()
                }
            }
            "ThermostatAwayMode" -> {
                // Unlike the system mode branch, this has no null fallback: a null value or any
                // code other than 1 or 2 falls to else.
                when (trigger!!.propValue?.toInt()) {
                    1 -> binding.state.setText(R.string.changed_to_away)
                    2 -> binding.state.setText(R.string.changed_to_forced)
                    else -> {
                        // ignore
                    }
                }
                if (!isAdd) {
                    binding.headView.done.gone()
                }
            }
            "OnOffClusterOn" -> {
                binding.state.setText(R.string.turned_on)
                if (!isAdd) {
                    binding.headView.done.gone()
                }
            }
            "OnOffClusterOff" -> {
                binding.state.setText(R.string.turned_off)
                if (!isAdd) {
                    binding.headView.done.gone()
                }
            }
            "OnOff" -> {
                binding.state.setText(if ((trigger!!.propValue?.toInt() ?: 0) == 0) R.string.turned_off else R.string.turned_on)
                if (!isAdd) {
                    binding.headView.done.gone()
                }
            }
            else -> {
                // ignore
            }
        }

        // Done saves, but it stays visible only for add mode and for the numeric and brightness
        // kinds.
        binding.headView.done.setOnClickListener {
            doSave()
        }

        binding.remove.setOnClickListener {
            // Posts the current trigger object for deletion. popBackStack with inclusive false
            // returns to sceneAdd and keeps it on the stack.
            EventBus.getDefault().post(TriggerEvent(trigger, "TriggerDelete"))
            findNavController().popBackStack(R.id.sceneAdd, false)
        }

        // Writes the chosen operator straight into the shared trigger; ids not listed leave
        // compareMode unchanged.
        binding.llCompare.setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.equal -> trigger?.compareMode = "=="
                R.id.less -> trigger?.compareMode = "<"
                R.id.lessEqual -> trigger?.compareMode = "<="
                R.id.more -> trigger?.compareMode = ">"
                R.id.moreEqual -> trigger?.compareMode = ">="
            }
        }
        // Runs after the listener is attached, so checking the stored operator's button fires it
        // and writes the same compareMode back.
        setCompareView()
    }

    private fun setThermostatTemperature() {
        binding.llCompare.visible()
        binding.rlValueSet.visible()
        binding.unitText.setText(R.string.unit_temperature)
        // Fixed bounds; unlike the other numeric kinds, nothing is read from the device TSL here.
        min = -273
        max = 328
        binding.rangeTv.text = getString(R.string.range_value) + " " + min + "~" + max
        // Signed number input, so negative values inside the range can be typed.
        binding.editValue.inputType = InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_CLASS_NUMBER
        if (isAdd) {
            initEditValue(0)
        } else {
            // Edit mode shows the stored value, or 5 when it is null.
            currentValue1 = trigger!!.propValue?.toInt() ?: 5
            initEditValue(currentValue1)
        }
    }

    private fun setIllum() {
        binding.llCompare.visible()
        binding.rlValueSet.visible()
        binding.unitText.setText(R.string.unit_lux)
        min = 1
        max = 3576000
        binding.rangeTv.text = getString(R.string.range_value) + " 1~3576000"
        // TSL specs override the default bounds; if more than one property matches, the last one
        // wins.
        val tsl = TslManager.getTsl(deviceId)
        if (tsl != null) {
            for (property in tsl.properties) {
                if (property.identifier == "IllumMeasuredValue") {
                    val dataTypeSpecs = property.dataType.specs
                    max = dataTypeSpecs["max"].asInt
                    // When reading min as an integer throws, it is read as a double and truncated
                    // toward zero, so -0.5 becomes 0.
                    try {
                        min = dataTypeSpecs["min"].asInt
                    } catch (e: Exception) {
                        min = dataTypeSpecs["min"].asDouble.toInt()
                    }
                    binding.rangeTv.text = getString(R.string.range_value) + " " + min + "~" + max
                }
            }
        }
        if (isAdd) {
            initEditValue(1)
        } else {
            // Edit mode shows the stored value, or 100 when it is null.
            currentValue1 = trigger!!.propValue?.toInt() ?: 100
            initEditValue(currentValue1)
        }
    }

    /**
     * Temporary holder for the value shown on entry; the saved value is read from the field or
     * the slider.
     */
    var currentValue1 = 0

    /**
     * Only fills the numeric field; it is used by every numeric kind.
     */
    private fun initEditValue(init: Int) {
        binding.editValue.setText(init.toString())
    }

    private fun setHumidity() {
        binding.llCompare.visible()
        binding.rlValueSet.visible()
        binding.unitText.text = "%"
        min = 1
        max = 100
        binding.rangeTv.text = getString(R.string.range_value) + " " + min + "~" + max
        val tsl = TslManager.getTsl(deviceId)
        if (tsl != null) {
            for (property in tsl.properties) {
                if (property.identifier == "RelativeHumidity") {
                    val dataTypeSpecs = property.dataType.specs
                    // Float bounds are rounded to the nearest integer, so 99.6 becomes 100 and 0.4
                    // becomes 0.
                    max = dataTypeSpecs["max"].asFloat.roundToInt()
                    min = dataTypeSpecs["min"].asFloat.roundToInt()
                    binding.rangeTv.text = getString(R.string.range_value) + " " + min + "~" + max
                }
            }
        }
        if (isAdd) {
            // Add mode starts the field at 1, the default lower bound.
            initEditValue(1)
        } else {
            currentValue1 = trigger!!.propValue?.toInt() ?: 100
            initEditValue(currentValue1)
        }
    }

    private fun setTemperature() {
        binding.llCompare.visible()
        binding.rlValueSet.visible()
        binding.unitText.text = getString(R.string.unit_temperature)
        // Default bounds until the TSL lookup below replaces them; doSave checks against whichever
        // pair was set last.
        binding.rangeTv.text = getString(R.string.range_value) + " -273~328"
        min = -273
        max = 328
        binding.editValue.inputType = InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_CLASS_NUMBER
        val tsl = TslManager.getTsl(deviceId)
        if (tsl != null) {
            for (property in tsl.properties) {
                if (property.identifier == "TempMeasuredValue") {
                    val dataTypeSpecs = property.dataType.specs
                    max = dataTypeSpecs["max"].asFloat.roundToInt()
                    min = dataTypeSpecs["min"].asFloat.roundToInt()

                    binding.rangeTv.text = getString(R.string.range_value) + " " + min + "~" + max
                }
            }
        }
        if (isAdd) {
            // Add mode starts the field at 0, matching the "0" set on the new trigger.
            initEditValue(0)
        } else {
            currentValue1 = trigger!!.propValue?.toInt() ?: 100
            initEditValue(currentValue1)
        }
    }

    /**
     * save trigger data
     */
    private fun doSave() {

        // Only these five identifiers are parsed and range-checked. Every other kind saves the
        // trigger exactly as the listeners left it. Example: with bounds 1..100, "100" is stored
        // as "100", while "0", an empty field or "-" shows out_range and returns without posting
        // anything.
        when (serviceIdentifier) {
            "IllumMeasuredValue",
            "TempMeasuredValue",
            "RelativeHumidity",
            "ThermostatOutdoorTemperature",
            "ThermostatLocalTemperature",
            -> {
                val value: Int
                try {
                    value = binding.editValue.text.toString().toInt()
                } catch (e: Exception) {
                    ToastUtil.showToast(R.string.out_range)
                    return
                }
                // Both ends are inclusive, so a value equal to min or max is accepted.
                if (value in min..max) {
                    trigger?.propValue = value.toString()
                } else {
                    ToastUtil.showToast(R.string.out_range)
                    return
                }

            }
            else -> {
                //ignore
            }
        }


        // Writes the saved fields to standard output.
        println("trigger doSave " + trigger?.propIdentifier + "   " +
                trigger?.compareMode + "      " +
                trigger?.propValue + "   ")
        // The event name tells the receiver whether to add the trigger or replace the edited one;
        // both carry the same shared object.
        if (isAdd) {
            EventBus.getDefault().post(TriggerEvent(trigger, "TriggerAdd"))
        } else {
            EventBus.getDefault().post(TriggerEvent(trigger, "TriggerEdit"))
        }
        // Returns to sceneAdd after either event, keeping sceneAdd on the stack.
        findNavController().popBackStack(R.id.sceneAdd, false)
    }

    private fun setBrView() {
        binding.rlbr.visible()
        binding.llCompare.visible()
        if (isAdd) {
            // In add mode exactly one initSbBr call runs: the null check covers a missing
            // property, and apply runs only when one exists.
            val deviceProperty = DevicePropertyManager.getDeviceProperty(deviceId)
            if (deviceProperty == null) {
                initSbBr(100)
            }
            deviceProperty?.apply {
                initSbBr(this.currentLevel)
            }
        } else {
            // Edit mode shows the stored level, or 100 when it is null.
            currentValue1 = trigger!!.propValue?.toInt() ?: 100
            initSbBr(currentValue1)
        }
    }

    private fun setCompareView() {
        // Checks the radio button that matches the stored operator; null or unknown values leave
        // the group as the layout sets it.
        when (trigger?.compareMode) {
            ">" -> binding.more.isChecked = true
            ">=" -> binding.moreEqual.isChecked = true
            "<" -> binding.less.isChecked = true
            "<=" -> binding.lessEqual.isChecked = true
            "==" -> binding.equal.isChecked = true
        }

    }

    private fun initSbBr(progress: Int) {
        // Progress is set before the listener is attached, so this initial value goes through no
        // listener from this call; the label is set by hand on the next line.
        binding.sbBr.progress = progress
        binding.brValue.text = getString(R.string.value_percent, progress)
        // The label follows every progress change, but the trigger value changes only when a touch
        // ends. Saving without touching the slider keeps the value set in initView, which in both
        // modes equals the level shown here.
        binding.sbBr.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar,
                value: Int,
                fromUser: Boolean,
            ) {
                binding.brValue.text = getString(R.string.value_percent, value)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Stores the final slider position as text, for example 42 becomes "42".
                trigger?.propValue = binding.sbBr.progress.toString()
            }
        })
    }

    override fun onNavigationOnClick(view: View) {
        // Back goes through the activity's own back handling and posts no event, so nothing is
        // added, edited or removed.
        activity?.onBackPressed()
    }

}
