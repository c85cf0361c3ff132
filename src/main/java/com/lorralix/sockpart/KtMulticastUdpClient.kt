/*
 * Keeps one shared UDP endpoint that joins a multicast group, sends text or bytes to a target
 * address and passes received datagrams to a listener. init must run first: it closes any earlier
 * socket, opens a MulticastSocket and reports the outcome through UdpConnectListener. Every send
 * and receive uses that socket, and does nothing when it is null. receive and the repeating sends
 * each start their own thread and loop until the shared volatile flags isClosed or stopSendMsg are
 * set, and close() sets both.
 */
package com.lorralix.sockpart

import android.util.Log
import java.io.IOException
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket
import kotlin.concurrent.thread

public class KtMulticastUdpClient private constructor() {
    companion object {
        /**
         * Built on first access under a lock, so all callers share one socket and one pair of
         * flags.
         */
        public val INSTANCE: KtMulticastUdpClient by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            KtMulticastUdpClient()
        }
    }

    val SEND_PORT = 9880

    val PORT = 9880
    /**
     * Destination of sendMsg(String), sendMsg(ByteArray) and the looping sends; init and
     * getIpString overwrite it.
     */
    var IP = "226.0.1.253"

    /**
     * Read by the receive thread and written from callers' threads, hence volatile.
     */
    @Volatile var isClosed = false // 是否暂停
    @Volatile var stopSendMsg = false// 是否暂停发送

    var connectListener: UdpConnectListener? = null
    var socket: MulticastSocket? = null

    /**
     * The group init joins and the second target of sendMsgLot(String); init's ip argument never
     * changes it.
     */
    var MulticastIP = "226.0.1.253"

    /**
     * close() runs before the listener is stored because close() clears connectListener, so
     * storing it first would lose it.
     */
    public fun init(ip: String = "226.0.1.253", connectListener: UdpConnectListener?) {

        IP = ip
        close()
        this.connectListener = connectListener
        try {
            // Bound to PORT, where datagrams to the joined group arrive.
            val multicastSocket = MulticastSocket(PORT)
            socket = multicastSocket
            // 打开一个多播套接字，并加入组播地址
            multicastSocket.joinGroup(InetAddress.getByName(MulticastIP))
            // Reached only when both socket creation and joinGroup succeed; if joinGroup throws,
            // the socket stays assigned while the listener is told false.
            this.connectListener?.connectState(true)
        } catch (e: Exception) {
            e.printStackTrace()
            this.connectListener?.connectState(false)

        }
    }

    fun getIpString(ip: String): String {
        if (ip.length == 0) return IP
        val ips = ip.split(".")
        if (ips.count() != 4) return IP
        IP = ips[0] + "." + ips[1] + "." + ips[2] + ".255"
        return IP
    }

    @Synchronized
    public fun setClose(flag: Boolean) {
        isClosed = flag
    }


    public fun receive(listener: UdpReceiveListener) {
        // Reset here so receive() works again after close(); close() ends the loop since the
        // closed socket makes receive() throw IOException. Reset before the thread starts, so a
        // close() that follows at once is not undone.
        setClose(false)
        thread {
            while (!isClosed) {
                // A fresh 2048-byte buffer each pass; a longer datagram is cut to 2048 bytes, and
                // packet.length limits the text to the bytes received.
                val data = ByteArray(2048)
                val packet = DatagramPacket(data, data.size)
                try {
                    // Without a socket (before init or after close) the loop ends.
                    socket?.receive(packet) ?: break
                    val msg = String(packet.data, 0, packet.length)
                    Log.d("UDP-", "${packet.address.hostAddress}< kt recv >$msg")
                    listener.receive(packet.address.hostAddress, msg)
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        }
    }

    /** 停止发送*/
    @Synchronized
    public fun setStopSend(flag: Boolean) {
        stopSendMsg = flag
    }
    /** 循环发送 String*/
    public fun sendMsgLot(msg: String) {
        thread {
            setStopSend(false)
            // Every running loop shares this flag, so one setStopSend(true) or close() ends them
            // all; it is checked only after the one-second sleep.
            while (!stopSendMsg) {
                sendMsg(msg)

                // Sends to IP and to the group address, two datagrams per second.
                sendMsg(msg, MulticastIP)
                Thread.sleep(1000)

            }
        }
    }
    /** 循环发送 */
    public fun sendMsgLot(msg: ByteArray) {
        thread {
            setStopSend(false)
            while (!stopSendMsg) {
                sendMsg(msg)
                Thread.sleep(1000)

            }
        }
    }

    /**
     * Runs on a new thread, so a caller on Android's main thread does no network I/O itself.
     */
    public fun sendMessage(msg: String) {
        thread { sendMsg(msg) }
    }
    /**
     * 发送 times + 1 次，每次间隔 delay ms
     */
    public fun sendMsgTimes(msg: ByteArray, times: Int=10, delay:Long = 500) {
        thread {
            // The range is inclusive and a sleep follows even the last send, so the defaults give
            // 11 sends over about 11 × 500 = 5500 ms; stopSendMsg does not stop it.
            for (index in 0..times){
                sendMsg(msg)
                Thread.sleep(delay)
            }

        }
    }

    public fun sendMsg(msg: String) {
        // Kotlin's toByteArray encodes as UTF-8, so the receiver must decode the same way.
        val bytes = msg.toByteArray()
        // An unknown host fails like a send, inside try; with no socket nothing is sent.
        try {
            val packet = DatagramPacket(bytes, bytes.size, InetAddress.getByName(IP), SEND_PORT)
            // Prints null for the closed state when no socket exists.
            println("Multicast UdpClient  ${socket?.isClosed}" + "  is send " + "$IP  -->  " + "$msg  ")
            socket?.send(packet)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    public fun sendMessageByIp(msg: String, ip:String) {
        thread {
            sendMsg(msg,ip)
        }
    }
    /**
     * ip serves only this datagram; IP stays unchanged.
     */
    public fun sendMsg(msg: String, ip:String) {
        val bytes = msg.toByteArray()
        try {
            val packet = DatagramPacket(bytes, bytes.size, InetAddress.getByName(ip), SEND_PORT)
            println("Multicast UdpClient  ${socket?.isClosed}" + "  is send " + "$ip  -->  " + "$msg  ")
            socket?.send(packet)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    public fun sendMsg(msg: ByteArray) {
        try {
            val packet = DatagramPacket(msg, msg.size, InetAddress.getByName(IP), SEND_PORT)
            socket?.send(packet)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A second call only sets the flags again, since socket and listener are already null.
     */
    public fun close() {
        setClose(true)
        setStopSend(true)
        if (socket != null) {
            socket?.close()
            socket = null
        }
        if (connectListener != null) {
            connectListener = null
        }
    }
}
