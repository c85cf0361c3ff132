/*
 * Lists the gateways that a UDP scan finds on the local network and logs into the one the user
 * taps over MQTT. initData stops any MQTT connection and starts the scan. Each new deviceID is
 * added to gatewayIds and gatewayList, and a handler message then refreshes the grid. A tap either
 * reuses credentials stored under that deviceID in DataStoreUtils or binds the gateway over UDP,
 * decrypting and storing the credentials it returns. Both paths fill MqttConfig and start the MQTT
 * service. The result arrives as an MqttConnectEvent, which either opens RootActivity or shows a
 * failure dialog, with the cancel and start flags filtering out events that arrive too late.
 */
package com.lorralix.meribee.loginview

import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import com.lorralix.commonpart.dialogFragments.DialogClickListener
import com.lorralix.commonpart.dialogFragments.OneChooseDialog
import com.lorralix.commonpart.utils.LogUtils
import com.lorralix.meribee.MyApplication
import com.lorralix.meribee.R
import com.lorralix.meribee.bean.BindResponse
import com.lorralix.meribee.bean.GatewayBean
import com.lorralix.meribee.bean.MyConfig
import com.lorralix.meribee.databinding.ActivityBindGatewayBinding
import com.lorralix.meribee.dialogs.ChooseDialog2
import com.lorralix.meribee.dialogs.ConnectDialog
import com.lorralix.meribee.dialogs.ConnectTimeDialog
import com.lorralix.meribee.dialogs.ExcuteDialog
import com.lorralix.meribee.event.MqttConnectEvent
import com.lorralix.meribee.gone
import com.lorralix.meribee.rootview.RootActivity
import com.lorralix.meribee.udp.UdpClient
import com.lorralix.meribee.utils.DataStoreUtils
import com.lorralix.meribee.utils.MqttTopicUtils
import com.lorralix.meribee.utils.RSAEncrypt
import com.lorralix.meribee.visible
import com.lorralix.mqttpart.MqttConfig
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.Subscribe
import androidx.recyclerview.widget.GridLayoutManager

class BindGatewayActivity : BaseLoginActivity() {

    /**
     * Key text passed to RSAEncrypt.decrypt to turn the bind response's username and passwd into
     * plain credentials.
     */
    val key =
        "MIIEvwIBADANBgkqhkiG9w0BAQEFAASCBKkwggSlAgEAAoIBAQDFr7JVjO6dZYJT2ZMc8yJ3rV5MjlehcCBJSisJZWrkN9xgG13zs/p8XDsNSTD2E4KUJo5LgW4OEPncleJKRNi8tsCRoeUqqkvjMsbU/XU/5ybMeNKZnMgoJ+llBCvCuFkaDChAYaAi3tIeBcoDwNqL4aLkksTeTtHXvVErVMIi/Bam9cGJ/aGB1MMDZoXDLtpfdIliRDi+rSRozMIBdXV41U+KMqSZZl3AmATsWfGDaak+z9mLH5WSEKgtjngzcA9SLWddNiUq4iQ0Cu/GO7izfJ8AnAYVIvdWw0UHHq5iUth6lNpUpukediSIo5O8P7N0YKBcuFEpFi6gEPekBNUVEpFAQIGUvrSOXuerI8zCVCZURPFmAMlym52JV6aMqylBck3/PXgtKEZi+PNDTPZvVohYqYK9LWDdBIDegNME3vnckAgHCFWFHaSjJVuIgjWPMRVUAgUIXLY0oEqQzHQ21Z6q0kvDo8VllU658thNoxZX+F9yZPfqQdq+FUGbvjI7Jn7boOSEHxw4T2S1AA/Z9jY8SRjrUk34kwhwo9FRZUtGWt+XXxVMC6RqW+Q/GT8EKIeSKqOWEMznnMT4H24dadsJeFcpblrwJjfv/RGPaPL7j7C9J9fOVXAa+ARGcNppKR5oWK1/ajAXP+n/3F5gwHvOU2LAes5alufYU8rOhAW5uszC3xhwSYNCgFI/PFgz9KaHnh1O8i6SaobHJmJK70fXKIuWpqktEaIXwzvprRoYOSKEaS1luqWeJ/XEtDoj176tyAEnKaOIqnE74jPoi5fSKlSViKD6PoPSYz8MUtiRY3nd9u5wqVCIefC8d8FI2GmV67jwj9ujO92A3NSPDpvX5YQ8MEJJrYEvEoPGoVRAEaMef+UfiSz6biTY9NDd8r0cyEODTTefmXQ3pj4+fG1zcbwIqqpnNOf/Bsnz0l7NASh+YwrY4EVNN/JpqiHuV5tG9Mu8hpw7hc19aAh+MqorBAvvU87auu6Ws61UB0cyrwGkvZdRliTssjxYySfjE8B2vuB8/RUxFDWF+eFyjzMEiUHHvHvavSTaML1FZZIh/kZeg1ahf52pJzs4809C7Tkp8lz6Ei5g4ZIUmKrnrHlgcdLyqMVgdaXBx7WwBv2jUS5AWFdasT0vhLM307kh/p03U481iDwJNHdEZWAhOI8jS+7oMc1xPlMqxvXbDolbA6njsKAwXR/pSGOn3+kQhMKfsMXAoLI0QPbWsQ3B/+Y1MVPsQ12q7KuPFOdKBWR2mdyvS8kp5J6JO8cZthHprIz4Fm2/N0of5F4LhuuOuKReg65abk2dq/82s9Rdb8RYgzSU/yaye3/VAWLAF8GV7OHGSeNl8magKyO0zK1kt/saOSq4FKCYVKcczWtGp/rBRnhT9qrjYuCRtUTNAfOc2qRq5cMpkJ1DXI6qcNnE8AQrKmRNapvnc6ZndCLpAQn4dz4vNdR5yDs/Vk77rO6AY7lHcMi9P2+S2AqYL113FBczcx0NBJot1w0/Crb3abIXX5ExH02GMJQ33cbr9bV1aT08URBjQCV5++Ko+iIQwPZh0ay4apLm8GV3OZ=="

    lateinit var binding: ActivityBindGatewayBinding
    lateinit var lanAdapter: LanAdapter
    /**
     * Device ids already listed, so a gateway that answers the scan repeatedly is added only once;
     * kept in step with gatewayList.
     */
    val gatewayIds = ArrayList<String>()
    val gatewayList = ArrayList<GatewayBean>()

    /**
     * Runs on the main looper, so list and layout changes made from the scan callback reach the
     * views there. The column count is the gateway count capped at 3: one gateway gives 1 column,
     * two give 2, five give 3. An empty list leaves the layout manager as it is.
     */
    val handler = Handler(Looper.getMainLooper()) {
        if (gatewayList.isNotEmpty()) {
            if (gatewayList.size < 3) {
                binding.rcv.layoutManager = GridLayoutManager(this, gatewayList.size)
            } else {
                binding.rcv.layoutManager = GridLayoutManager(this, 3)
            }
        }
        lanAdapter.setList(gatewayList)
        true
    }

    override fun initRootView() {
        super.initRootView()
        binding = ActivityBindGatewayBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }

    /**
     * Both lists are cleared before scanning, so a repeated initData starts from an empty grid.
     */
    override fun initData() {
        super.initData()
        gatewayIds.clear()
        gatewayList.clear()
        // A failure to stop MQTT is logged and swallowed, so the scan still starts.
        try {
            MyApplication.application.stopMqttConnect()
        } catch (e: Exception) {
            LogUtils.logE("resetToken error 33")
            e.printStackTrace()
        }
        UdpClient.scanGateway(object : UdpClient.ScanGatewayListener {
            override fun getGateway(gatewayBean: GatewayBean) {
                // Duplicates are dropped here, and only an actual addition triggers a grid
                // refresh.
                if (!gatewayIds.contains(gatewayBean.deviceID)) {
                    gatewayIds.add(gatewayBean.deviceID)
                    gatewayList.add(gatewayBean)
                    handler.sendEmptyMessage(0)
                }
            }

        })
    }

    override fun onPause() {
        super.onPause()
        println("onPause")
    }

    override fun onStart() {
        super.onStart()
        // Drops any MQTT session each time the screen becomes visible again, so a stale connection
        // can't post events into this login flow.
        MyApplication.application.stopMqttConnect()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        println("onDetachedFromWindow")
    }

    override fun onResume() {
        super.onResume()
        println("onResume")
    }

    override fun initView() {
        super.initView()
        val toolBar = binding.headView.toolBar
        initToolbar(toolBar, R.mipmap.close)
        binding.headView.title.setText(R.string.local_gateway_login)
        binding.headView.done.gone()
        binding.headView.cl.setBackgroundColor(Color.TRANSPARENT)
        binding.headView.rightIv.visible()
        binding.headView.rightIv.setImageResource(R.mipmap.invasibleview)
        binding.headView.rightIv.setOnClickListener { doShowClear() }
        lanAdapter = LanAdapter(R.layout.item_gateway, gatewayList)
        binding.rcv.adapter = lanAdapter
        // cancel is cleared only after click has set up the new attempt, so a cancel from an
        // earlier attempt no longer blocks the next connect event.
        lanAdapter.setOnItemClickListener { adapter, view, position ->
            click(position)
            cancel = false
        }
    }

    /**
     * Start of the current ten-second tap window, not the time of the last tap.
     */
    var startTime = 0L
    var clickTimes = 0
    var showClearDialog: ChooseDialog2? = null

    // Ten taps within ten seconds offer to clear the saved gateway credentials.
    private fun doShowClear() {
        val currentTimeMillis = System.currentTimeMillis()
        // A tap more than 10 s after the window start opens a new window with a count of 1. For
        // example, taps at 0 s and then nine more before 10 s reach 10 and open the dialog, while
        // a tap at 11 s resets the count to 1.
        if (currentTimeMillis - startTime > 10 * 1000) {
            clickTimes = 1
            startTime = currentTimeMillis;
        } else {
            clickTimes++
        }
        println("doShowClear $clickTimes")
        if (clickTimes == 10) {
            // The dialog is built once and reused; only its listener is replaced on each trigger.
            if (showClearDialog == null) {
                showClearDialog = ChooseDialog2(
                    this, getString(R.string.delete_gw_name_pwd_tip), getString(R.string.delete),
                    getString(R.string.cancel), getColor(R.color.deleteColor)
                )
            }
            showClearDialog?.setListener(object : DialogClickListener() {
                override fun onOkClick() {
                    super.onOkClick()
                    // Clears entries only for gateways in the current scan list. Empty strings
                    // make click's isNotEmpty checks fail, so the next tap goes through UDP
                    // binding.
                    for (id in gatewayIds) {
                        DataStoreUtils.putStringBlock("GatewayUsername_$id", "")
                        DataStoreUtils.putStringBlock("GatewayPassword_$id", "")
                    }
                    ExcuteDialog(this@BindGatewayActivity, getString(R.string.delete)).show()
                }
            })
            showClearDialog?.show()
            // Resetting both values means the next tap always starts a fresh window.
            startTime = 0
            clickTimes = 0
        }
    }

    var currentId = ""
    private fun click(position: Int) {
        // Clearing start lets the next MQTT_CONNECTED event open RootActivity again.
        start = false
        MyApplication.application.stopMqttConnect();
        val gatewayBean = gatewayList[position]
        // Gateways without a network connection are ignored, and no dialog appears.
        if (!gatewayBean.isConnectNet) {
            return
        }
        val name = DataStoreUtils.getString("GatewayUsername_${gatewayBean.deviceID}")
        val pwd = DataStoreUtils.getString("GatewayPassword_${gatewayBean.deviceID}")
        currentId = gatewayBean.deviceID


        // Stored credentials get a ConnectDialog; the bind path gets a ConnectTimeDialog. A null
        // gateway name falls back to the deviceID.
        if (name.isNotEmpty() && pwd.isNotEmpty()) {
            connectDialog = ConnectDialog(this, false, gatewayBean.name ?: gatewayBean.deviceID)
        } else {
            connectDialog =
                ConnectTimeDialog(this, false, gatewayBean.name ?: gatewayBean.deviceID)
        }
        showConnectDialog()
        connectDialog?.setListener(object : ConnectDialog.ConnectListener {
            // Setting cancel makes getMqttConnect ignore every later event until the next tap
            // clears it.
            override fun cancel() {
                cancel = true
                MyApplication.application.stopMqttConnect()
            }
        })
        LogUtils.print("local - name=${name}")
        // Stored path: the service starts at once with the saved name and password against the
        // gateway's IP.
        if (name.isNotEmpty() && pwd.isNotEmpty()) {
            MqttConfig.IP = gatewayBean.ip
            MqttConfig.userName = name
            MqttConfig.password = pwd
            MqttConfig.initMqttConfig(gatewayBean.ip, name, pwd, "", true)

            MyApplication.application.startMqttService()
            MqttTopicUtils.gatewayId = gatewayBean.deviceID
            MqttTopicUtils.subGwIds = gatewayBean.subList
            MyConfig.setCurrent_gateway_id(gatewayBean.deviceID)
        } else {
            // Bind path: the gateway is asked over UDP for credentials, and the MQTT start waits
            // for its reply.
            isFirstConnect = true
            UdpClient.setBindListener(object : UdpClient.BindListener {
                override fun bindResult(bindResponse: BindResponse) {
                    try {
                        // Any code other than 200 shows bindFail. A 200 reply with empty fields,
                        // or an empty IP, does nothing, so the connect dialog stays open.
                        if (bindResponse.code == 200) {
                            if (!bindResponse.username.isNullOrEmpty() && !bindResponse.passwd.isNullOrEmpty()) {
                                val userName =
                                    RSAEncrypt.decrypt(bindResponse.username, key)
                                val pwd = RSAEncrypt.decrypt(bindResponse.passwd, key)
                                if (userName.isNotEmpty() && pwd.isNotEmpty()) {
                                    if (gatewayBean.ip.isNotEmpty()) {
                                        MqttConfig.IP = gatewayBean.ip
                                        MqttConfig.userName = userName
                                        MqttConfig.password = pwd
                                        MqttConfig.initMqttConfig(
                                            gatewayBean.ip,
                                            userName,
                                            pwd,
                                            "",
                                            true
                                        )
                                        MyApplication.application.startMqttService()
                                        MqttTopicUtils.gatewayId = gatewayBean.deviceID
                                        MqttTopicUtils.subGwIds = gatewayBean.subList
                                        // Blocks until both values are written, so the next tap on
                                        // this gateway finds them and takes the stored path.
                                        runBlocking {
                                            DataStoreUtils.putString(
                                                "GatewayUsername_${gatewayBean.deviceID}",
                                                userName
                                            )
                                            DataStoreUtils.putString(
                                                "GatewayPassword_${gatewayBean.deviceID}",
                                                pwd
                                            )
                                        }
                                        MyConfig.setCurrent_gateway_id(gatewayBean.deviceID)
                                    }
                                }
                            }
                        } else {
                            bindFail()
                        }
                    } catch (e: Throwable) {
                        throw e
                    }
                }
            })
            // Sends the bind request after the listener is in place, so the reply has somewhere to
            // go.
            UdpClient.bindGateway(gatewayBean)
        }
        // Runs for both paths, before any connect result arrives.
        MyConfig.setCurrentGatewayBean(gatewayBean)
        // The chosen gateway's sub-gateways, as a copy: no earlier gateway's ids stay, and a later
        // clear leaves the bean's own list alone.
        MqttTopicUtils.subGwIds = ArrayList(gatewayBean.subList)
        MyConfig.setMessageSend(MqttTopicUtils)
    }

    private fun bindFail() {
        OneChooseDialog(
            getString(R.string.bind_other_tip),
            getString(R.string.ok),
            getColor(R.color.orange)
        ).show(supportFragmentManager, "")
    }


    var connectDialog: ConnectDialog? = null

    /**
     * A dialog that is already showing is dismissed and shown again; a hidden one is simply shown.
     */
    private fun showConnectDialog() {
        connectDialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
            if (!it.isShowing) {
                it.show()
            }
        }
    }

    private fun dismissConnectDialog() {
        connectDialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
    }

    var isFirstConnect = false
    var cancel = false
    var start = false

    @Subscribe
    fun getMqttConnect(mqttConnectEvent: MqttConnectEvent) {
        // Ignores all connect results after the user cancelled the current attempt.
        if (cancel) return
        if (mqttConnectEvent.msg == MqttConnectEvent.MQTT_CONNECTED) {
            // start makes sure RootActivity is opened only once, even if several connected events
            // arrive.
            if (start) return
            UdpClient.close()
            // Marks the session as a local gateway login with the owner role before the root
            // screen reads MyConfig.
            MyConfig.setLocal(true)
            MyConfig.setGwConnect(true)
            MyConfig.setCurrentRole("owner")
            startActivity(Intent(this, RootActivity::class.java))
            MyConfig.setConnect(true)
            start = true
            finish()
        } else if (mqttConnectEvent.msg == MqttConnectEvent.MQTT_CONNECT_FAIL) {
            // Stops MQTT before showing the failure dialog, so a later connected event from this
            // attempt can't slip through.
            MyApplication.application.stopMqttConnect()
            dismissConnectDialog()
            showConnectFail()
        }
    }

    var localConnectFailDialog: OneChooseDialog? = null
    var localConnectFailListener: DialogClickListener = object : DialogClickListener() {}
    /**
     * The first call builds the dialog and shows it through dialogFragmentPresenter. Later calls
     * re-show the same instance only when it isn't visible, so repeated failures never stack
     * dialogs.
     */
    fun showConnectFail() {
        if (localConnectFailDialog == null) {
            localConnectFailDialog = OneChooseDialog(
                getString(R.string.local_connect_fail),
                getString(R.string.ok)
            )
            localConnectFailDialog?.setListener(localConnectFailListener)
            localConnectFailDialog?.setOkBtnTextColor(getColor(R.color.orange))
            localConnectFailDialog?.let {
                dialogFragmentPresenter.show(it, "localConnectFailDialog")
            }
        } else {
            if (localConnectFailDialog?.isVisible == false) {
                localConnectFailDialog?.dismiss();
                localConnectFailDialog?.let {
                    dialogFragmentPresenter.show(it, "localConnectFailDialog")
                }
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        dismissConnectDialog()
        // Drops pending refresh messages, so the handler never touches the adapter or binding
        // after the activity is destroyed.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Leaving by the toolbar or by the back button closes the UDP client, the same way a
     * successful connect does.
     */
    override fun onNavigationOnClick() {
        super.onNavigationOnClick()
        UdpClient.close()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        UdpClient.close()
    }
}
