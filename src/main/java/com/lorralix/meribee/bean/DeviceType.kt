package com.lorralix.meribee.bean

/** Device families; see DeviceTypeUtils for how a device is classified. */
enum class DeviceType {
    LIGHT, SWITCH, SENSOR, GENERIC, HVAC, CURTAIN, MEASURE, UNKNOWN
}
