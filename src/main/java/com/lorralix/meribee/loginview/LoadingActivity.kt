/*
 * Decides where the app goes at startup after login and opens the remote connection. It reads the
 * stored token, fetches and stores MQTT credentials if no endpoint is saved, and loads the gateway
 * list. It then looks for the last used gateway and starts the MQTT service. The connection result
 * arrives later as an MqttConnectEvent. On success it saves the gateway id and opens RootActivity;
 * on loss or failure it shows the retry and logout buttons. Steps share state through
 * DataStoreUtils keys, MyConfig and MqttTopicUtils, and the credentials must be stored before
 * connectAppMqtt reads them.
 */
package com.lorralix.meribee.loginview

import android.content.Intent
import com.lorralix.commonpart.utils.LogUtils
import com.lorralix.meribee.MyApplication
import com.lorralix.meribee.R
import com.lorralix.meribee.bean.GatewayBean
import com.lorralix.meribee.bean.MyConfig
import com.lorralix.meribee.databinding.ActivityLoadBinding
import com.lorralix.meribee.event.MqttConnectEvent
import com.lorralix.meribee.gone
import com.lorralix.meribee.net.GatewayService
import com.lorralix.meribee.net.MeribeeServiceCreator
import com.lorralix.meribee.net.ServiceCreator
import com.lorralix.meribee.net.UserService
import com.lorralix.meribee.net.apiRequest.MqttAuthRequest
import com.lorralix.meribee.net.apiResponse.CloudDeviceResponse
import com.lorralix.meribee.net.apiResponse.DeviceListResponse
import com.lorralix.meribee.net.apiResponse.MqttAuthResponse
import com.lorralix.meribee.rootview.RootActivity
import com.lorralix.meribee.utils.DataStoreUtils
import com.lorralix.meribee.utils.MqttTopicUtils
import com.lorralix.meribee.utils.ToastUtil
import com.lorralix.meribee.visible
import com.lorralix.mqttpart.MqttConfig
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.Subscribe

class LoadingActivity : BaseLoginActivity() {
    lateinit var binding: ActivityLoadBinding
    /**
     * Gateway list from the latest checkGateway response. toBindRemote reads it with !! and relies
     * on checkGateway having set it first.
     */
    var list: List<CloudDeviceResponse>? = null
    /**
     * Set only when the stored last gateway id matches a listed device. It is written back as
     * last_gateway_id when the connection succeeds.
     */
    var gatewayId: String = ""

    override fun initRootView() {
        super.initRootView()
        binding = ActivityLoadBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }

    override fun initData() {
        super.initData()

        MqttTopicUtils.userId = DataStoreUtils.getString("user_id")
       // Drops any connection left from an earlier attempt, so a retry through initData starts
       // fresh. Exceptions here are only printed.
       try {
           MyApplication.application.stopMqttConnect()
       }catch (e: Exception){
           e.printStackTrace()
       }
        val token = DataStoreUtils.getString("token", "")
        // With no saved token, the user goes straight to the login entry screen and nothing is
        // requested.
        if (token.isEmpty()) {
            startActivity(Intent(this, LoginPreActivity::class.java))
            finish()

        } else {
            MyConfig.currentToken = token
            val endpoint = DataStoreUtils.getString("AppMqttEndpoint")

            // An empty endpoint means the credentials were never stored, so they are fetched
            // first. getMqttAuth then continues into checkGateway itself.
            if (endpoint.isEmpty()) {
                getMqttAuth(token)
            } else {
                checkGateway()
            }
        }
    }

    override fun initView() {
        super.initView()
        binding.logout.setOnClickListener {
            startActivity(Intent(this, LoginPreActivity::class.java))
            // runBlocking makes every key clear finish before finish(). The next launch then sees
            // an empty token and goes back to login.
            runBlocking {
                DataStoreUtils.putString("user_id", "")
                DataStoreUtils.putString("token", "")
                DataStoreUtils.putString("latestUpdated", "")
                DataStoreUtils.putString("refresh_token", "")
                DataStoreUtils.putString("last_gateway_id", "")
            }
            finish()
        }
        // Hides the failure buttons, restores the waiting text and reruns the whole startup
        // sequence.
        binding.tryAgain.setOnClickListener {
            binding.tryAgain.gone()
            binding.logout.gone()
            binding.textView.setText(R.string.waiting_initialize)
            initData()
        }
    }

    fun getMqttAuth(token: String) {
        val service = ServiceCreator.create(UserService::class.java)
        service.getMqttAuth(MqttAuthRequest(DataStoreUtils.getString("App_UUID")))
            .observe(this) {
                // "10001" is the success code checked here and in checkGateway. Any other code
                // shows the failure screen without trying the gateways.
                if (it.code == "10001") {
                    if (it.data != null) {
                        val data: MqttAuthResponse = it.data
                        // Written in a blocking block so that connectAppMqtt, reached through
                        // checkGateway, reads the new values rather than older ones.
                        runBlocking {
                            DataStoreUtils.putString(
                                "AppMqttEndpoint",
                                data.mqttAuth.endpoint
                            )
                            DataStoreUtils.putString(
                                "AppMqttUsername",
                                data.mqttAuth.username
                            )
                            DataStoreUtils.putString(
                                "AppMqttPassword",
                                data.mqttAuth.password
                            )
                            DataStoreUtils.putString(
                                "AppMqttClientID",
                                data.mqttAuth.clientId
                            )
                        }
                        checkGateway()
                    } else {
                        // A success code with null data still moves on to the gateway check, using
                        // whatever credentials are already stored.
                        checkGateway()
                    }
                } else {
                    showConnectFail()
                }
            }
    }

    private fun checkGateway() {
        val service = MeribeeServiceCreator.create(GatewayService::class.java)

        service.getGateways().observe(this) { res ->
            when (res.code) {
                "10001" -> {
                    val data: DeviceListResponse? = res.data
                    val list = data?.list
                    // Kept in the field so toBindRemote can build its list if no stored gateway
                    // matches.
                    this.list = list

                    // With a null or empty list there is nothing to pick, so the user is sent to
                    // add a gateway (isAdd true).
                    if (!list.isNullOrEmpty()) {
                        val lastGatewayId =
                            DataStoreUtils.getString(
                                "last_gateway_id",
                                ""
                            )
                        var found = false
                        // Linear search for the stored id. For example, with stored id "A" and
                        // devices [B, A], the second pass matches, connects and breaks. If no
                        // device matches, found stays false and toBindRemote runs.
                        for (bean in list) {
                            if (bean.deviceId == lastGatewayId) {
                                gatewayId = lastGatewayId
                                // Only the name, the id and the access role come from the
                                // response; the other positional arguments are fixed values.
                                MyConfig.currentGatewayBean =
                                    GatewayBean(
                                        bean.friendlyName,
                                        lastGatewayId,
                                        "",
                                        true,
                                        bean.accessRole ?: "",
                                        "",
                                        true,
                                        "",
                                        arrayListOf(),
                                        0
                                    )
                                MyConfig.current_gateway_id = lastGatewayId
                                MyConfig.currentRole = bean.accessRole ?: ""

                                found = true

                                // Starts the connection asynchronously; MyConfig.local is set to
                                // false afterwards, while the result is still pending in
                                // getMqttEvent.
                                connectAppMqtt()
                                break
                            }
                        }
                        if (!found) {
                            toBindRemote()
                        } else {
                            MyConfig.local = false
                        }
                    } else {
                        val intent = Intent(this, BindRemoteGatewayActivity::class.java)
                        intent.putExtra("isAdd", true)
                        startActivity(intent)
                        finish()
                    }
                }
                "40007" -> {
                    // Invalid-token code: the user is sent to login and both tokens are cleared
                    // with blocking writes before the activity closes.
                    ToastUtil.showToast(R.string.token_invalidate)
                    val intent = Intent(this, LoginPreActivity::class.java)
                    startActivity(intent)

                    DataStoreUtils.putStringBlock("token", "")
                    DataStoreUtils.putStringBlock("refresh_token", "")
                    finish()
                }
                else -> showConnectFail()
            }
        }
    }

    /**
     * 连接MQTT
     */
    private fun connectAppMqtt() {
        try {
            // Any earlier session is stopped before the config is replaced. A failure is logged
            // and then ignored.
            MyApplication.application.stopMqttConnect()
        } catch (e: Exception) {
            LogUtils.logE("LoadingActivity e")
            e.printStackTrace()
        }

        // Uses the four values stored by getMqttAuth under the same keys.
        MqttConfig.initMqttConfig(
            DataStoreUtils.getString("AppMqttEndpoint"),
            DataStoreUtils.getString("AppMqttUsername"),
            DataStoreUtils.getString("AppMqttPassword"),
            DataStoreUtils.getString("AppMqttClientID"),
            false
        )
        MyApplication.application.startMqttService()
        // Topic building follows the gateway chosen in checkGateway. Clearing subGwIds keeps
        // entries from an earlier session out of this one.
        MqttTopicUtils.gatewayId = MyConfig.current_gateway_id
        MqttTopicUtils.subGwIds.clear()
        MyConfig.messageSend = MqttTopicUtils
    }

    private fun toBindRemote() {
        // Static list read by BindRemoteGatewayActivity. It is cleared first so repeated calls do
        // not add duplicates.
        BindRemoteGatewayActivity.gatewayList.clear()
        // Only reached from checkGateway after the list was found non-empty, so the !! holds
        // there.
        for (dev in list!!) {
            val gatewayBean = GatewayBean(
                dev.friendlyName,
                dev.deviceId,
                "",
                true,
                dev.accessRole ?: "",
                "",
                true,
                "",
                arrayListOf(),
                0
            )

            BindRemoteGatewayActivity.gatewayList.add(gatewayBean)
        }
        // Stops MQTT before leaving, since no gateway was chosen.
        MyApplication.application.stopMqttConnect()
        val intent = Intent(this, BindRemoteGatewayActivity::class.java)
        intent.putExtra("isAdd", false)
        startActivity(intent)
        finish()
    }

    @Subscribe
    fun getMqttEvent(event: MqttConnectEvent) {
        val msg = event.msg
        if (msg == MqttConnectEvent.MQTT_CONNECTED) {
            //连接成功
            LogUtils.print("stomp 连接成功")
            runBlocking {
                // Blocking write so the gateway id is saved before this activity finishes. The
                // next launch's checkGateway matches it first.
                DataStoreUtils.putString("last_gateway_id", gatewayId)
            }
            startActivity(Intent(this, RootActivity::class.java))
            MyConfig.connect = true
            finish()
        } else if (msg == MqttConnectEvent.MQTT_CONNECT_LOST) {
            // A lost connection during startup is handled like a failed one: the service is
            // stopped and the user can retry or log out.
            MyApplication.application.stopMqttConnect()
            showConnectFail()

            LogUtils.print("stomp 连接失败MQTT_CONNECT_LOST")
        } else if (msg == MqttConnectEvent.MQTT_CONNECT_FAIL) {
            MyApplication.application.stopMqttConnect()
            showConnectFail()
            LogUtils.print("stomp 连接失败")
        }
    }

    /**
     * Shows the two buttons that initView wires to retry (initData) and logout.
     */
    fun showConnectFail() {
        binding.textView.setText(R.string.remote_connect_fail)
        binding.tryAgain.visible()
        binding.logout.visible()
    }

    override fun onDestroy() {
        super.onDestroy()

    }
}
