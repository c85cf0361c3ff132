package com.lorralix.sockpart

/** One received datagram: the sender's address and the text, called on the receive thread. */
interface UdpReceiveListener {
    fun receive(ip: String, msg: String)
}
