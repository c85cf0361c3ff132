package com.lorralix.meribee.rootview.smartview

import com.lorralix.meribee.R
import com.lorralix.meribee.bean.DeviceManager
import com.lorralix.meribee.bean.mqttpub.Action
import com.lorralix.meribee.utils.DeviceNameUtils
import com.lorralix.meribee.utils.DeviceTypeUtils

/**
 * editActionDest: a device action (args "deviceId", "serviceIdentifier" = the service, or the property for the
 * thermostat mode and away mode, "intValue" = the property value when adding).
 */
class DeviceActionSetFragment : SmartActionSetFragment() {

    companion object {
        /** The action being edited; set before navigating here in edit mode. */
        @JvmField
        var action: Action? = null

        fun setAction(a: Action?) {
            action = a
        }
    }

    val deviceId: String get() = arguments?.getString("deviceId", "") ?: ""

    override fun handedIn(): Action? = action

    override fun store(action: Action) {
        DeviceActionSetFragment.action = action
    }

    override fun newAction(): Action =
        if (SmartOptions.actionProperties.containsKey(serviceIdentifier)) Action(
            type = Action.type_device, deviceID = deviceId, outType = Action.outType_property,
            propIdentifier = serviceIdentifier, propValue = (arguments?.getInt("intValue", 0) ?: 0).toString()
        ) else Action(
            type = Action.type_device, deviceID = deviceId, outType = Action.outType_service,
            serviceIdentifier = serviceIdentifier
        )

    override fun cctRange(): Pair<Int, Int> = SmartOptions.tslRange(deviceId, "ColorTemperature", 2700, 6500)

    override fun setHeader() {
        val device = DeviceManager.getDevice(deviceId)
        binding.icon.setImageResource(if (device == null) R.mipmap.unknown else DeviceTypeUtils.getDevicePic(device, true))
        binding.name.text = DeviceNameUtils.getDeviceName(deviceId, requireContext())
    }
}
