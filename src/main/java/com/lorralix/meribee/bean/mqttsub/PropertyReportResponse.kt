package com.lorralix.meribee.bean.mqttsub

import com.google.gson.JsonObject

/** A property report: params holds wrapped values, e.g. {"OnOff":{"value":1}}. */
data class PropertyReportResponse(
    val id: String? = null,
    val deviceID: String = "",
    val params: JsonObject = JsonObject()
)
