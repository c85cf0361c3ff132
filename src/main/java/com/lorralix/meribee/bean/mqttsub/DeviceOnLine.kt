package com.lorralix.meribee.bean.mqttsub

/** A device joined or came back online; parentDeviceID is the reporting gateway. */
data class DeviceOnLine(val id: String? = null, val parentDeviceID: String = "", val params: Device = Device())
