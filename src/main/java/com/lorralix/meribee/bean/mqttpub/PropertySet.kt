package com.lorralix.meribee.bean.mqttpub

import com.google.gson.JsonObject

/** A device property set, e.g. params {"ThermostatSystemMode": 4}. */
data class PropertySet(val deviceID: String, val params: JsonObject)
