package com.lorralix.meribee.event

/** RoomDelete, RoomUpdate or RoomDeviceUpdate. */
class RoomEvent(val roomId: String, val msg: String)
