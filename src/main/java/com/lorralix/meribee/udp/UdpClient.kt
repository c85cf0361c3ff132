package com.lorralix.meribee.udp

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorralix.meribee.AppSettings
import com.lorralix.meribee.bean.BindResponse
import com.lorralix.meribee.bean.GatewayBean
import com.lorralix.meribee.utils.DataStoreUtils
import com.lorralix.sockpart.KtUdpClient
import com.lorralix.sockpart.UdpConnectListener
import com.lorralix.sockpart.UdpReceiveListener

/**
 * Gateway discovery and binding over UDP (gateway port 9880). The scan goes to [AppSettings.udpTarget] every second
 * until [close]; binds go to the gateway's own address. Replies are handed to the listeners on the main looper.
 *
 * Messages (JSON): `{"method":"scan"}` -> `{"method":"scanReply","deviceID","name","isConnectNet","subList",...}`;
 * `{"method":"bind","deviceID"}` -> `{"method":"bindReply","code","username","passwd"}` (RSA, base64);
 * `{"method":"bindCloud","deviceID","userId"}` -> `{"method":"bindCloudReply","code"}` (200, 6620 already bound to
 * this account, other codes: bound to another account).
 */
object UdpClient {
    interface ScanGatewayListener {
        fun getGateway(gatewayBean: GatewayBean)
    }

    interface BindListener {
        fun bindResult(bindResponse: BindResponse)
    }

    private const val SCAN = "scan"
    private const val SCAN_REPLY = "scanReply"
    private const val BIND = "bind"
    private const val BIND_REPLY = "bindReply"
    private const val BIND_CLOUD = "bindCloud"
    private const val BIND_CLOUD_REPLY = "bindCloudReply"

    private val gson = Gson()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val client: KtUdpClient get() = KtUdpClient.INSTANCE

    @Volatile
    private var scanListener: ScanGatewayListener? = null

    @Volatile
    private var bindListener: BindListener? = null
    private var scanning = false

    private val receiver = object : UdpReceiveListener {
        override fun receive(ip: String, msg: String) {
            val json = try {
                JsonParser.parseString(msg).asJsonObject
            } catch (e: Exception) {
                return
            }
            when (json.get("method")?.asString) {
                SCAN_REPLY -> {
                    val gateway = toGateway(json, ip)
                    mainHandler.post { scanListener?.getGateway(gateway) }
                }
                BIND_REPLY, BIND_CLOUD_REPLY -> {
                    val response = BindResponse(
                        code = json.get("code")?.asInt ?: -1,
                        username = json.string("username"),
                        passwd = json.string("passwd")
                    )
                    mainHandler.post { bindListener?.bindResult(response) }
                }
            }
        }
    }

    private fun JsonObject.string(key: String): String? =
        get(key)?.takeUnless { it.isJsonNull }?.asString

    private fun toGateway(json: JsonObject, ip: String): GatewayBean {
        val subList = ArrayList<String>()
        json.getAsJsonArray("subList")?.forEach { subList.add(it.asString) }
        return GatewayBean(
            name = json.string("name"),
            deviceID = json.string("deviceID") ?: "",
            ip = ip,
            isConnectNet = json.get("isConnectNet")?.asBoolean ?: false,
            accessRole = json.string("accessRole") ?: "",
            mac = json.string("mac") ?: "",
            online = json.get("online")?.asBoolean ?: true,
            version = json.string("version") ?: "",
            subList = subList,
            port = json.get("port")?.asInt ?: 0
        )
    }

    /** Opens the socket and its receive loop once; answers false when the socket cannot be opened. */
    @Synchronized
    private fun open(): Boolean {
        if (client.socket != null) return true
        var opened = false
        client.init(AppSettings.udpTarget, object : UdpConnectListener {
            override fun connectState(connected: Boolean) {
                opened = connected
            }
        })
        // receive() needs an open socket, so it starts only after a successful init.
        if (opened) client.receive(receiver)
        return opened
    }

    /** Sends the scan every second until [close]; each reply reaches [listener], repeats included. */
    @Synchronized
    fun scanGateway(listener: ScanGatewayListener) {
        scanListener = listener
        if (!open()) return
        if (!scanning) {
            scanning = true
            client.sendMsgLot(gson.toJson(mapOf("method" to SCAN)))
        }
    }

    /** Set before each bind request; the next bind reply reaches it. */
    fun setBindListener(listener: BindListener) {
        bindListener = listener
    }

    /** Local bind: the reply carries the gateway's MQTT credentials, RSA-encrypted. */
    fun bindGateway(gateway: GatewayBean) {
        send(gateway, mapOf("method" to BIND, "deviceID" to gateway.deviceID))
    }

    /** Binds the gateway to the signed-in account ("user_id"). */
    fun bindCloudGateway(gateway: GatewayBean) {
        send(
            gateway,
            mapOf("method" to BIND_CLOUD, "deviceID" to gateway.deviceID, "userId" to DataStoreUtils.getString("user_id"))
        )
    }

    @Synchronized
    private fun send(gateway: GatewayBean, msg: Map<String, String>) {
        if (!open()) return
        client.sendMessageByIp(gson.toJson(msg), gateway.ip.ifEmpty { AppSettings.udpTarget })
    }

    /** Stops the scan and the receive loop and closes the socket. */
    @Synchronized
    fun close() {
        scanning = false
        client.close()
        scanListener = null
        bindListener = null
    }
}
