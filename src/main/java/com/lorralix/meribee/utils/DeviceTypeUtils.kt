package com.lorralix.meribee.utils

import com.lorralix.meribee.R
import com.lorralix.meribee.bean.DeviceType
import com.lorralix.meribee.bean.GenericType
import com.lorralix.meribee.bean.SensorType
import com.lorralix.meribee.bean.TslManager
import com.lorralix.meribee.bean.mqttsub.Device

/**
 * Classifies devices by their Zigbee HA device id (Device.deviceType, hex) and profile:
 *
 * | deviceType                         | DeviceType | sub-type                                   |
 * |------------------------------------|------------|--------------------------------------------|
 * | 0100 0101 0102 010C 010D           | LIGHT      |                                            |
 * | 0000 0001 0006 0103 0104 0105      | SWITCH     | one device per key: deviceID "<id>-1", "-2" |
 * | 0009 0051                          | GENERIC    | SOCKET                                     |
 * | 0061, or profile A1E0              | GENERIC    | GreenPower                                 |
 * | 0402 (IAS zone)                    | SENSOR     | DoorSensor, MotionSensor or Sensor4In1     |
 * | 0107                               | SENSOR     | OccupancySensor or Sensor4In1              |
 * | 0302                               | SENSOR     | TemperatureSensor or HumiditySensor        |
 * | 0106                               | SENSOR     | IlluminationSensor                         |
 * | 0301                               | HVAC       |                                            |
 * | 0202                               | CURTAIN    |                                            |
 * | 0053                               | MEASURE    |                                            |
 *
 * Sensors sharing a device id are told apart by the properties of their TSL: temperature,
 * humidity and illumination together make a Sensor4In1; an IAS zone with
 * MotionSensorIntrusionIndication is a MotionSensor, otherwise a DoorSensor (ContactSwitchStatus);
 * a 0302 with RelativeHumidity but no TempMeasuredValue is a HumiditySensor.
 * Anything else is UNKNOWN.
 */
object DeviceTypeUtils {
    private val lights = setOf("0100", "0101", "0102", "010C", "010D")
    private val switches = setOf("0000", "0001", "0006", "0103", "0104", "0105")
    private val sockets = setOf("0009", "0051")
    private val sensors = setOf("0402", "0107", "0302", "0106")
    private const val GREEN_POWER = "0061"
    private const val GREEN_POWER_PROFILE = "A1E0"

    fun getDeviceType(device: Device?): DeviceType {
        device ?: return DeviceType.UNKNOWN
        val type = device.deviceType.uppercase()
        return when {
            isGreenPower(device) || type in sockets -> DeviceType.GENERIC
            type in lights -> DeviceType.LIGHT
            type in switches -> DeviceType.SWITCH
            type in sensors -> DeviceType.SENSOR
            type == "0301" -> DeviceType.HVAC
            type == "0202" -> DeviceType.CURTAIN
            type == "0053" -> DeviceType.MEASURE
            else -> DeviceType.UNKNOWN
        }
    }

    fun getGenericType(device: Device?): GenericType {
        device ?: return GenericType.UNKNOWN
        return when {
            isGreenPower(device) -> GenericType.GreenPower
            device.deviceType in sockets -> GenericType.SOCKET
            else -> GenericType.UNKNOWN
        }
    }

    fun getSensorType(device: Device?): SensorType {
        device ?: return SensorType.UNKNOWN
        val props = TslManager.getTsl(device.deviceID)?.properties?.map { it.identifier } ?: listOf()
        val type = device.deviceType.uppercase()
        if (type in sensors && props.containsAll(listOf("TempMeasuredValue", "RelativeHumidity", "IllumMeasuredValue"))) {
            return SensorType.Sensor4In1
        }
        return when (type) {
            "0402" -> if ("MotionSensorIntrusionIndication" in props) SensorType.MotionSensor else SensorType.DoorSensor
            "0107" -> SensorType.OccupancySensor
            "0302" -> if ("RelativeHumidity" in props && "TempMeasuredValue" !in props) SensorType.HumiditySensor else SensorType.TemperatureSensor
            "0106" -> SensorType.IlluminationSensor
            else -> SensorType.UNKNOWN
        }
    }

    /**
     * The icon of a device. Only sensors have their own pictures; every other device shows
     * R.mipmap.unknown. [colored] asks for the coloured (not greyed) picture, the only kind there is.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getDevicePic(device: Device?, colored: Boolean): Int {
        if (getDeviceType(device) != DeviceType.SENSOR) return R.mipmap.unknown
        return when (getSensorType(device)) {
            SensorType.OccupancySensor -> R.mipmap.sensor_occupancy
            SensorType.MotionSensor, SensorType.Sensor4In1 -> R.mipmap.sensor_motion
            SensorType.TemperatureSensor -> R.mipmap.sensor_temperature
            SensorType.HumiditySensor -> R.mipmap.sensor_humidity
            SensorType.IlluminationSensor -> R.mipmap.sensor_illumination
            else -> R.mipmap.unknown
        }
    }

    private fun isGreenPower(device: Device) =
        device.deviceType == GREEN_POWER || device.profile.equals(GREEN_POWER_PROFILE, true)
}
