package com.lorralix.meribee.bean.mqttpub

/** The app's answer to a gateway's bind request: the devices it accepts. */
data class BindDeviceReply(
    val code: Int = 200,
    val deviceList: ArrayList<DeviceId> = arrayListOf()
) {
    data class DeviceId(val deviceID: String)
}
