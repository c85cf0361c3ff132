package com.lorralix.meribee.bean.mqttsub

/** Reply to a TSL get: the thing model of deviceID. */
data class GetTslResponse(
    val id: String? = null,
    val code: Int = 0,
    val deviceID: String = "",
    val tsl: Tsl = Tsl()
)
