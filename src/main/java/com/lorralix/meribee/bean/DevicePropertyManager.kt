package com.lorralix.meribee.bean

import java.util.concurrent.ConcurrentHashMap

/** Last known properties per device id; an entry is changed in place after the first add. */
object DevicePropertyManager {
    private val properties = ConcurrentHashMap<String, DeviceProperty>()

    fun getDeviceProperty(id: String): DeviceProperty? = properties[id]

    fun add(id: String, p: DeviceProperty) {
        properties[id] = p
    }

    fun remove(id: String) {
        properties.remove(id)
    }
}
