package com.lorralix.meribee.event

/** TslUpdate: a device's TSL was stored. */
class TslEvent(val deviceId: String, val msg: String)
