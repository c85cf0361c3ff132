package com.lorralix.meribee.bean.mqttsub

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * A device's thing model: its services (e.g. "get", whose inputData names the readable properties)
 * and its properties with their value ranges (dataType.specs "min"/"max").
 */
data class Tsl(
    var productId: String? = null,
    val services: List<Service> = listOf(),
    val properties: List<Property> = listOf()
) {
    data class Service(val identifier: String = "", val inputData: JsonArray = JsonArray())

    data class Property(
        val identifier: String = "",
        val name: String? = null,
        val dataType: DataType = DataType()
    )

    data class DataType(val type: String? = null, val specs: JsonObject = JsonObject())
}
