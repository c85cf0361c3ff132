package com.lorralix.meribee.bean.mqttpub

/** A device service call, e.g. "get" (inputData: property names), "OnOffClusterOn" or "OnOffClusterOff". */
data class DeviceService(val deviceID: String, val serviceIdentifier: String, val inputData: Any?)
