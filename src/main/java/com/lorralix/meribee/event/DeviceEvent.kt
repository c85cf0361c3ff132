package com.lorralix.meribee.event

import com.lorralix.meribee.bean.DeviceProperty
import com.lorralix.meribee.bean.mqttsub.Device

/**
 * A device change, named by [msg]: DeviceIn, DeviceOnline, DeviceOffline, DeviceOut,
 * DevicePropertyUpdate, DeviceRoomChange, DeviceUpdate, or DeviceListUpdate (the default:
 * reload the whole list). Posters pass the name as `event`.
 */
class DeviceEvent(
    val deviceId: String = "",
    val id: String? = null,
    val device: Device? = null,
    val property: DeviceProperty? = null,
    event: String = "DeviceListUpdate"
) {
    val msg: String = event
}
