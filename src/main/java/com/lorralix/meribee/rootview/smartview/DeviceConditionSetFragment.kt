/*
 * Reads its arguments in initCreate, derives the accepted range from SmartOptions and tslRange,
 * and then either takes the handed-in Condition or builds a new one. Either way the result is
 * written back to the companion field. initView shows the state layout or the number layout,
 * depending on which SmartOptions table has the property. Done validates numbers and posts
 * ConditionAdd or ConditionEdit, remove posts ConditionDelete, and both then pop down to sceneAdd,
 * dropping any picker screens opened on the way here.
 */
package com.lorralix.meribee.rootview.smartview

import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import androidx.navigation.fragment.findNavController
import com.lorralix.meribee.BaseFragment
import com.lorralix.meribee.R
import com.lorralix.meribee.bean.DeviceManager
import com.lorralix.meribee.bean.DevicePropertyManager
import com.lorralix.meribee.bean.DeviceType
import com.lorralix.meribee.bean.mqttpub.Condition
import com.lorralix.meribee.databinding.FragmentActionBinding
import com.lorralix.meribee.event.ConditionEvent
import com.lorralix.meribee.gone
import com.lorralix.meribee.utils.DeviceNameUtils
import com.lorralix.meribee.utils.DeviceTypeUtils
import com.lorralix.meribee.utils.ToastUtil
import com.lorralix.meribee.visible
import org.greenrobot.eventbus.EventBus

/**
 * editConditionDest: a device property condition (args "isAdd", "deviceId", "serviceIdentifier" = the property,
 * "intValue" = the state when adding a state condition). States are fixed by the picker; numbers take a compare
 * mode and a value in range. Edit mode changes the Condition handed in through setCondition, in place, on done.
 */
class DeviceConditionSetFragment : BaseFragment() {

    /**
     * Static, so the handed-in condition survives navigation and is shared by every instance;
     * after initCreate it refers to current.
     */
    companion object {
        /** The condition being edited; set before navigating here in edit mode. */
        @JvmField
        var condition: Condition? = null

        fun setCondition(c: Condition?) {
            condition = c
        }
    }

    lateinit var binding: FragmentActionBinding
    var isAdd = false
    var serviceIdentifier = ""
    var deviceId = ""
    /**
     * min and max stay 0 and 0 when the property has no entry in conditionNumbers.
     */
    var min = 0
    var max = 0
    lateinit var current: Condition

    override fun initRootView(inflater: LayoutInflater): View {
        binding = FragmentActionBinding.inflate(inflater)
        return binding.root
    }

    override fun initCreate() {
        super.initCreate()
        isAdd = arguments?.getBoolean("isAdd", false) ?: false
        serviceIdentifier = arguments?.getString("serviceIdentifier", "") ?: ""
        deviceId = arguments?.getString("deviceId", "") ?: ""
        SmartOptions.conditionNumbers[serviceIdentifier]?.let {
            // The table's bounds are passed to tslRange with the device and the property, and the
            // returned pair becomes the range that doSave enforces.
            val range = SmartOptions.tslRange(deviceId, serviceIdentifier, it.min, it.max)
            min = range.first
            max = range.second
        }
        // Add mode ignores any condition left over from an earlier edit. A new value is the picked
        // intValue for state properties, the cached level or 100 for CurrentLevel, and otherwise 0
        // forced into range: min 10 and max 40 give "10", while min -20 and max -5 give "-5".
        current = (if (isAdd) null else condition) ?: Condition(
            deviceID = deviceId, propIdentifier = serviceIdentifier, compareMode = "==",
            propValue = (if (SmartOptions.conditionStates.containsKey(serviceIdentifier))
                arguments?.getInt("intValue", 0) ?: 0
            else if (serviceIdentifier == "CurrentLevel")
                DevicePropertyManager.getDeviceProperty(deviceId)?.currentLevel ?: 100
            else 0.coerceIn(min, max)).toString()
        )
        // Written back in add mode too, so the companion field always refers to the object this
        // screen edits.
        condition = current
    }

    override fun initView() {
        super.initView()
        initToolbar(binding.headView.toolBar)
        val device = DeviceManager.getDevice(deviceId)
        // Sensor properties get a fixed icon and other properties the device's own picture; a
        // device missing from the cache always shows the unknown icon.
        binding.icon.setImageResource(
            if (device == null) R.mipmap.unknown else when (serviceIdentifier) {
                "OccupancyState" -> R.mipmap.sensor_occupancy
                "MotionSensorIntrusionIndication" -> R.mipmap.sensor_motion
                "TempMeasuredValue" -> R.mipmap.sensor_temperature
                "RelativeHumidity" -> R.mipmap.sensor_humidity
                "IllumMeasuredValue" -> R.mipmap.sensor_illumination
                else -> DeviceTypeUtils.getDevicePic(device, true)
            }
        )
        binding.name.text = DeviceNameUtils.getDeviceName(deviceId, requireContext())
        if (isAdd) {
            binding.headView.title.setText(R.string.add_condition)
        } else {
            binding.headView.title.setText(R.string.sb_edit_condition)
            binding.remove.visible()
        }
        val states = SmartOptions.conditionStates[serviceIdentifier]
        val number = SmartOptions.conditionNumbers[serviceIdentifier]
        if (states != null) {
            // A propValue that is not an integer, or has no entry in the state table, leaves the
            // label unset.
            current.propValue?.toIntOrNull()?.let { states[it] }?.let { binding.state.setText(it) }
            // A state has nothing to change here: edit mode only offers remove.
            if (!isAdd) binding.headView.done.gone()
        } else if (number != null) {
            val isCurtain = DeviceTypeUtils.getDeviceType(device) == DeviceType.CURTAIN
            // For a curtain, CurrentLevel uses the level label instead of the table's label.
            binding.state.setText(if (serviceIdentifier == "CurrentLevel" && isCurtain) R.string.sb_level else number.label)
            binding.llCompare.visible()
            binding.rlValueSet.visible()
            binding.unitText.text = number.unit
            binding.rangeTv.text = getString(R.string.range_value) + " " + min + "~" + max
            // Signed input is allowed only when the range goes below zero, so a negative bound can
            // be typed.
            if (min < 0) binding.editValue.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
            binding.editValue.setText(current.propValue ?: "0")
            // Any other mode, including "==" and null, checks the equal button.
            when (current.compareMode) {
                ">" -> binding.more.isChecked = true
                ">=" -> binding.moreEqual.isChecked = true
                "<" -> binding.less.isChecked = true
                "<=" -> binding.lessEqual.isChecked = true
                else -> binding.equal.isChecked = true
            }
        }
        // A property found in neither table is posted unchanged.
        binding.headView.done.setOnClickListener { doSave(number != null) }
        binding.remove.setOnClickListener {
            EventBus.getDefault().post(ConditionEvent(current, "ConditionDelete"))
            // With inclusive false, popping stops with sceneAdd on top, so sceneAdd itself stays.
            findNavController().popBackStack(R.id.sceneAdd, false)
        }
    }

    private fun doSave(isNumber: Boolean) {
        if (isNumber) {
            // Non-integers fail like out-of-range values: with range 0..100, both "101" and "12.5"
            // show the toast and keep the screen open.
            val value = binding.editValue.text.toString().trim().toIntOrNull()
            if (value == null || value !in min..max) {
                ToastUtil.showToast(R.string.out_range)
                return
            }
            // Written into current, which in edit mode is the handed-in object, so the caller's
            // condition already holds the new value when the event arrives.
            current.propValue = value.toString()
            // No checked button falls back to "==".
            current.compareMode = when (binding.llCompare.checkedRadioButtonId) {
                R.id.less -> "<"
                R.id.lessEqual -> "<="
                R.id.more -> ">"
                R.id.moreEqual -> ">="
                else -> "=="
            }
        }
        EventBus.getDefault().post(ConditionEvent(current, if (isAdd) "ConditionAdd" else "ConditionEdit"))
        findNavController().popBackStack(R.id.sceneAdd, false)
    }

    override fun onNavigationOnClick(view: View) {
        // Back goes through the activity's back handling instead of popping down to sceneAdd, and
        // nothing is posted.
        activity?.onBackPressed()
    }
}
