/*
 * Tests DeviceTypeUtils: device type from a type code, generic type from a code plus a profile,
 * and sensor type from a code plus the properties of the device's TSL in TslManager.
 */
package com.lorralix.meribee.utils

import com.lorralix.meribee.AppTest
import com.lorralix.meribee.bean.DeviceType.*
import com.lorralix.meribee.bean.GenericType
import com.lorralix.meribee.bean.SensorType
import com.lorralix.meribee.bean.TslManager
import com.lorralix.meribee.bean.mqttsub.Device
import com.lorralix.meribee.bean.mqttsub.Tsl
import org.junit.Assert.assertEquals
import org.junit.Test

class DeviceTypeUtilsTest : AppTest() {
    @Test
    fun devicesClassifiedByTypeProfileAndTsl() {
        // Codes and expected types pair by position, so reordering one list without the other
        // breaks the check.
        assertEquals(listOf(LIGHT, SWITCH, GENERIC, SENSOR, HVAC, CURTAIN, UNKNOWN),
            listOf("010C", "0103", "0051", "0402", "0301", "0202", "FFFF").map { DeviceTypeUtils.getDeviceType(Device("x", it)) })
        assertEquals(GenericType.GreenPower, DeviceTypeUtils.getGenericType(Device("x", "0002", profile = "A1E0")))
        // Registers a TSL with the given properties under id "s" for one lookup, then removes it,
        // so no TSL stays in TslManager for the next case.
        fun sensor(type: String, vararg props: String): SensorType {
            TslManager.add("s", Tsl(properties = props.map { Tsl.Property(it) }))
            return DeviceTypeUtils.getSensorType(Device("s", type)).also { TslManager.remove("s") }
        }
        assertEquals(SensorType.DoorSensor, sensor("0402", "ContactSwitchStatus"))
        assertEquals(SensorType.MotionSensor, sensor("0402", "MotionSensorIntrusionIndication"))
        assertEquals(SensorType.Sensor4In1, sensor("0402", "TempMeasuredValue", "RelativeHumidity", "IllumMeasuredValue"))
        assertEquals(SensorType.HumiditySensor, sensor("0302", "RelativeHumidity"))
    }
}
