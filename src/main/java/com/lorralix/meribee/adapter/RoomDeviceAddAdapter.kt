package com.lorralix.meribee.adapter

import com.chad.library.adapter.base.BaseSectionQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorralix.meribee.R
import com.lorralix.meribee.bean.SectionDevice
import com.lorralix.meribee.utils.DeviceNameUtils
import com.lorralix.meribee.utils.DeviceTypeUtils

/**
 * Room editor list: a header and the devices in the room (isSelect), then a header and the devices
 * outside it. A device of type "null" is a placeholder for an id the gateway no longer knows.
 */
class RoomDeviceAddAdapter(headResId: Int, layoutResId: Int, data: ArrayList<SectionDevice>) :
    BaseSectionQuickAdapter<SectionDevice, BaseViewHolder>(headResId, layoutResId, data) {

    override fun convertHeader(helper: BaseViewHolder, item: SectionDevice) {
        // The in-room header is created without a name.
        helper.setText(R.id.headText, item.name ?: context.getString(R.string.devices_in_this_room))
        helper.setText(R.id.count, item.size.toString())
    }

    override fun convert(holder: BaseViewHolder, item: SectionDevice) {
        val device = item.device ?: return
        if (device.deviceType == "null") {
            holder.setText(R.id.deviceName, R.string.unknown_device)
            holder.setImageResource(R.id.deviceIcon, R.mipmap.unknown)
        } else {
            holder.setText(R.id.deviceName, DeviceNameUtils.getDeviceName(device.deviceID, context))
            holder.setImageResource(R.id.deviceIcon, DeviceTypeUtils.getDevicePic(device, true))
        }
        holder.setImageResource(R.id.deviceHandel, if (item.isSelect) R.mipmap.handle_remove else R.mipmap.handle_add)
    }
}
