package com.lorralix.sockpart

/** Result of opening the UDP socket, reported inside init() on the caller's thread. */
interface UdpConnectListener {
    fun connectState(connected: Boolean)
}
