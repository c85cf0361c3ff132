package com.lorralix.meribee.bean.mqttsub

/** A gateway's request to confirm devices to bind: params.deviceList of {deviceID}. */
data class BindDevice(val id: String? = null, val parentDeviceID: String = "", val params: Params = Params()) {
    data class Params(val deviceList: List<DeviceId> = listOf())
    data class DeviceId(val deviceID: String = "")
}
