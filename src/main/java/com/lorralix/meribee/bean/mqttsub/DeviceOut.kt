package com.lorralix.meribee.bean.mqttsub

/** A device went offline (params.reason "0") or left the network (any other reason). */
data class DeviceOut(val id: String? = null, val parentDeviceID: String? = null, val params: Params = Params()) {
    data class Params(val deviceID: String = "", val reason: String? = null)
}
