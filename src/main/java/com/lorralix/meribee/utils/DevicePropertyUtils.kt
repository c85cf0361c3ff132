package com.lorralix.meribee.utils

import com.google.gson.JsonObject
import com.lorralix.meribee.bean.mqttpub.PropertySet

/** Builds the device property sets the app sends. */
object DevicePropertyUtils {
    /** Thermostat system mode, e.g. 0 off, 4 heat. */
    fun setThermostatMode(deviceID: String, mode: Int) =
        PropertySet(deviceID, JsonObject().apply { addProperty("ThermostatSystemMode", mode) })
}
