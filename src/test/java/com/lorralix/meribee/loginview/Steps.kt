package com.lorralix.meribee.loginview

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.lorralix.meribee.AppTest
import com.lorralix.meribee.bean.MyConfig
import com.lorralix.meribee.net.GatewayService
import com.lorralix.meribee.net.ServiceCreator
import com.lorralix.meribee.net.UserService
import com.lorralix.meribee.net.apiRequest.DeviceDetail
import com.lorralix.meribee.net.apiRequest.LoginRequest
import com.lorralix.meribee.utils.DataStoreUtils
import com.lorralix.stubs.GatewayUdp
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.concurrent.thread

/** Signs in to the cloud as the seeded account (as LoginPreActivity stores it); with [gateway], the account owns GW-0001. */
fun AppTest.signIn(gateway: Boolean = false) {
    ServiceCreator.create(UserService::class.java).login(LoginRequest("demo@lorralix.com", "demo1234")).observeForever {
        DataStoreUtils.putStringBlock("user_id", it.data!!.userId)
        DataStoreUtils.putStringBlock("token", it.data!!.token)
        MyConfig.currentToken = it.data!!.token
    }
    waitFor { DataStoreUtils.getString("token").isNotEmpty() }
    if (!gateway) return
    var code = ""
    ServiceCreator.create(GatewayService::class.java).registerGateway(DeviceDetail(deviceId = "GW-0001", friendlyName = "Hall"))
        .observeForever { code = it.code }
    waitFor { code == "10001" }
}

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
