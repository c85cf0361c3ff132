package com.lorralix.meribee.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorralix.meribee.R
import com.lorralix.meribee.bean.mqttsub.Device
import com.lorralix.meribee.utils.DeviceNameUtils
import com.lorralix.meribee.utils.DeviceTypeUtils

/**
 * Devices in (isIn) or out of a room. The handle removes a device from the room or adds it.
 */
class RoomAddDeviceAdapter(layoutResId: Int, data: MutableList<Device?>, val isIn: Boolean = true) :
    BaseQuickAdapter<Device?, BaseViewHolder>(layoutResId, data) {

    override fun convert(holder: BaseViewHolder, item: Device?) {
        holder.setText(R.id.deviceName, DeviceNameUtils.getDeviceName(item?.deviceID, context))
        holder.setImageResource(R.id.deviceIcon, DeviceTypeUtils.getDevicePic(item, true))
        holder.setImageResource(R.id.deviceHandel, if (isIn) R.mipmap.handle_remove else R.mipmap.handle_add)
    }
}
