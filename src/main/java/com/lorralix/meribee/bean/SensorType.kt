/*
 * Names the eight sensor kinds, with UNKNOWN, as enum constants.
 */
package com.lorralix.meribee.bean

/** Kinds of DeviceType.SENSOR devices. */
enum class SensorType {
    DoorSensor, OccupancySensor, Sensor4In1, MotionSensor, TemperatureSensor, HumiditySensor,
    IlluminationSensor, UNKNOWN
}
