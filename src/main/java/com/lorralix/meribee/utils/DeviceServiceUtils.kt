package com.lorralix.meribee.utils

import com.google.gson.JsonArray
import com.lorralix.meribee.bean.mqttpub.DeviceService

/** Builds the device service calls the app sends. */
object DeviceServiceUtils {
    /** The "get" service: reads the properties named in [inputData]. */
    fun devicePropertyGetService(deviceID: String, inputData: JsonArray) =
        DeviceService(deviceID, "get", inputData)

    fun deviceOnService(deviceID: String) = DeviceService(deviceID, "OnOffClusterOn", null)

    fun deviceOffService(deviceID: String) = DeviceService(deviceID, "OnOffClusterOff", null)
}
