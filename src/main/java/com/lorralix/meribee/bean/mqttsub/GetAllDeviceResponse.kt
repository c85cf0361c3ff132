package com.lorralix.meribee.bean.mqttsub

/** Reply to get-all-devices from one gateway. */
data class GetAllDeviceResponse(val id: String? = null, val code: Int = 0, val data: Data = Data()) {
    data class Data(
        val parentDeviceID: String = "",
        val deviceList: MutableList<Device> = arrayListOf()
    )
}
