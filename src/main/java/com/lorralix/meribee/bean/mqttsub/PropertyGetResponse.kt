package com.lorralix.meribee.bean.mqttsub

import com.google.gson.JsonObject

/** Reply to a property get: data holds bare values, e.g. {"OnOff":1}. */
data class PropertyGetResponse(
    val id: String? = null,
    val code: Int = 0,
    val deviceID: String = "",
    val data: JsonObject = JsonObject()
)
