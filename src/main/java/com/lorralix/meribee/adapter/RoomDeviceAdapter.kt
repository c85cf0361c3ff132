/*
 * Fills a sectioned device list. Headers show their section name. Device rows show the name, icon
 * and online text, and mark the row selected when the last stored property says the device is on.
 * The on state comes from DevicePropertyManager, so it is only as fresh as the last property
 * stored there.
 */
package com.lorralix.meribee.adapter

import com.chad.library.adapter.base.BaseSectionQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorralix.meribee.R
import com.lorralix.meribee.bean.DevicePropertyManager
import com.lorralix.meribee.bean.DeviceType
import com.lorralix.meribee.bean.SectionDevice
import com.lorralix.meribee.utils.DeviceNameUtils
import com.lorralix.meribee.utils.DeviceTypeUtils

/**
 * Device list in sections. The row's selected state is the device's on state, which the callers
 * read back from the tapped view to send the opposite command.
 */
class RoomDeviceAdapter(headResId: Int, layoutResId: Int, data: ArrayList<SectionDevice>) :
    BaseSectionQuickAdapter<SectionDevice, BaseViewHolder>(headResId, layoutResId, data) {

    override fun convertHeader(helper: BaseViewHolder, item: SectionDevice) {
        helper.setText(R.id.headText, item.name)
    }

    override fun convert(holder: BaseViewHolder, item: SectionDevice) {
        // A non-header row without a device is left with whatever the holder already shows.
        val device = item.device ?: return
        holder.setText(R.id.deviceName, DeviceNameUtils.getDeviceName(device.deviceID, context))
        holder.setImageResource(R.id.deviceIcon, DeviceTypeUtils.getDevicePic(device, true))
        // Only the text "1" counts as online, so null or any other value shows offline.
        holder.setText(
            R.id.deviceState,
            if (device.online == "1") R.string.device_online else R.string.device_offline
        )
        val property = DevicePropertyManager.getDeviceProperty(device.deviceID)
        // An HVAC device counts as on when its property is known and ThermostatSystemMode is not
        // 0. For example, mode 4 selects the row and mode 0 does not.
        holder.itemView.isSelected = if (DeviceTypeUtils.getDeviceType(device) == DeviceType.HVAC) {
            property != null && property.thermostatSystemMode != 0
        } else {
            // Other types are on only when onOff is 1. A device with no stored property shows as
            // off.
            property?.onOff == 1
        }
    }
}
