package com.lorralix.meribee.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorralix.meribee.R
import com.lorralix.meribee.bean.DeviceManager
import com.lorralix.meribee.utils.DeviceNameUtils
import com.lorralix.meribee.utils.DeviceTypeUtils

/**
 * Rows of the devices of a Zigbee scene; the items are device ids. A device that is no longer known shows the
 * unknown icon.
 */
class SceneDeviceAdapter(layoutResId: Int, data: ArrayList<String>) :
    BaseQuickAdapter<String, BaseViewHolder>(layoutResId, data) {

    override fun convert(holder: BaseViewHolder, item: String) {
        val device = DeviceManager.getDevice(item)
        holder.setText(R.id.deviceName, DeviceNameUtils.getDeviceName(item, context))
            .setImageResource(
                R.id.deviceIcon,
                if (device == null) R.mipmap.unknown else DeviceTypeUtils.getDevicePic(device, true)
            )
    }
}
