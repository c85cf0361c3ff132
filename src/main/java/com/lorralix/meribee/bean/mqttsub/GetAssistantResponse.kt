package com.lorralix.meribee.bean.mqttsub

import com.google.gson.JsonElement

/** Reply to a Home Assistant integration get. */
data class GetAssistantResponse(
    val id: String? = null,
    val code: Int = 0,
    val deviceID: String? = null,
    val data: JsonElement? = null
)
