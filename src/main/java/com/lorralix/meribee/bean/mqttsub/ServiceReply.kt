package com.lorralix.meribee.bean.mqttsub

import com.google.gson.JsonObject

/**
 * Reply to a device service call; for "BindTableRequest" data holds "BindedDevices": [deviceID].
 */
data class ServiceReply(
    val id: String? = null,
    val code: Int = 0,
    val deviceID: String = "",
    val serviceIdentifier: String? = null,
    val data: JsonObject = JsonObject()
)
