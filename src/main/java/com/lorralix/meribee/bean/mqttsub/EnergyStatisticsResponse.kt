package com.lorralix.meribee.bean.mqttsub

import com.google.gson.JsonElement

/** Reply to an energy (summation delivered) statistics request. */
data class EnergyStatisticsResponse(
    val id: String? = null,
    val code: Int = 0,
    val deviceID: String? = null,
    val data: JsonElement? = null
)
