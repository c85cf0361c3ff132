package com.lorralix.meribee.bean

import com.lorralix.meribee.bean.mqttsub.Device

/**
 * In-memory cache of the gateway's devices, keyed by deviceID, in the order they arrived. Gateway
 * messages are handled on several coroutines at once, so every access is synchronized.
 */
object DeviceManager {
    private val devices = LinkedHashMap<String, Device>()

    /** Adds the device, or replaces the cached one with the same deviceID. */
    @Synchronized
    fun add(device: Device) {
        devices[device.deviceID] = device
    }

    @Synchronized
    fun getDevice(id: String?): Device? = devices[id]

    @Synchronized
    fun remove(id: String) {
        devices.remove(id)
    }

    @Synchronized
    fun getAllDevices(): List<Device> = ArrayList(devices.values)

    /**
     * The endpoints of the multi-key switch that [id] belongs to: endpoint ids are the base id with
     * "-1", "-2", ... appended. A device without such a suffix is its own only endpoint.
     */
    @Synchronized
    fun getSwitchDevices(id: String?): List<Device> {
        id ?: return emptyList()
        val base = endpointBase(id)
        return devices.values.filter { endpointBase(it.deviceID) == base }
    }

    private fun endpointBase(id: String): String {
        val suffix = id.substringAfterLast('-', "")
        return if (suffix.isNotEmpty() && suffix.all { it.isDigit() }) id.substringBeforeLast('-') else id
    }
}
