package com.lorralix.meribee.bean.mqttsub

import com.google.gson.JsonObject

/** Reply to a gateway network settings get. */
data class GwNetGetResponse(
    val id: String? = null,
    val code: Int = 0,
    val deviceID: String? = null,
    val data: JsonObject? = null
)
