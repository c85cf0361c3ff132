package com.lorralix.meribee.bean

/** Kinds of DeviceType.GENERIC devices. */
enum class GenericType {
    SOCKET, GreenPower, UNKNOWN
}
