package com.lorralix.meribee.bean.mqttsub

import com.google.gson.JsonElement

/** Reply to a gateway integration info get. */
data class GwIntegrationInfoResponse(
    val id: String? = null,
    val code: Int = 0,
    val deviceID: String? = null,
    val data: JsonElement? = null
)
