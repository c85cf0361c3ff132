package com.lorralix.meribee.event

/** SceneDeviceAdd, SceneDeviceEdit or SceneDeviceDelete: a device of a Zigbee scene. */
class SceneDeviceEvent(val deviceId: String, val msg: String)
