package com.lorralix.meribee.loginview

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.lorralix.meribee.AppTest
import com.lorralix.stubs.GatewayUdp
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.concurrent.thread

/** Taps the first listed gateway once the list shows it. */
fun AppTest.tapFirst(rcv: RecyclerView) {
    waitFor { rcv.findViewHolderForAdapterPosition(0) != null }
    rcv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
}

/** Title and message of the dialog fragments shown. */
fun shown(activity: FragmentActivity) =
    activity.supportFragmentManager.fragments.mapNotNull { f -> f.arguments?.let { "${it.getString("title")}|${it.getString("content", "")}" } }

/** In place of the gateway stand-in (its scan answers already listed), a gateway answering each bind with the next reply. */
class BindAnswers(vararg replies: String) : AutoCloseable {
    private val socket: DatagramSocket

    init {
        GatewayUdp.stop()
        socket = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), GatewayUdp.PORT))
        val next = replies.iterator()
        thread(isDaemon = true) {
            val p = DatagramPacket(ByteArray(2048), 2048)
            while (next.hasNext()) {
                try { socket.receive(p) } catch (e: Exception) { return@thread }
                if (!String(p.data, 0, p.length).contains("\"bind")) continue
                val r = next.next().toByteArray()
                socket.send(DatagramPacket(r, r.size, p.socketAddress))
            }
        }
    }

    override fun close() = socket.close()
}
