/*
 * Lets the user either bind a gateway found on the local network or pick one of the account's
 * cloud gateways, and then open the remote MQTT connection. In add mode, a UDP scan fills the
 * shared gatewayList, and a tap sends a UDP bind request. A bind answer of 200 registers the
 * gateway in the cloud, and code 10001 from that call starts MQTT. In connect mode, the list comes
 * from the cloud and a tap starts MQTT directly. The outcome arrives as a MqttConnectEvent over
 * EventBus: success opens RootActivity, while loss or failure shows a retry-free error dialog.
 */
package com.lorralix.meribee.loginview

import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import androidx.core.view.isVisible
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import androidx.recyclerview.widget.GridLayoutManager
import com.lorralix.commonpart.dialogFragments.OneChooseDialog
import com.lorralix.commonpart.dialogFragments.OneContentChooseDialog
import com.lorralix.commonpart.utils.LogUtils
import com.lorralix.meribee.BaseToolBarActivity
import com.lorralix.meribee.MyApplication
import com.lorralix.meribee.R
import com.lorralix.meribee.bean.BindResponse
import com.lorralix.meribee.bean.GatewayBean
import com.lorralix.meribee.bean.MyConfig
import com.lorralix.meribee.databinding.ActivityBindRemoteGatewayBinding
import com.lorralix.meribee.dialogs.ConnectDialog
import com.lorralix.meribee.dialogs.ConnectTimeDialog
import com.lorralix.meribee.event.FinishToHomeEvent
import com.lorralix.meribee.event.GatewayEvent
import com.lorralix.meribee.event.MqttConnectEvent
import com.lorralix.meribee.event.UserEvent
import com.lorralix.meribee.net.GatewayService
import com.lorralix.meribee.net.MeribeeServiceCreator
import com.lorralix.meribee.net.ServiceCreator
import com.lorralix.meribee.net.UserService
import com.lorralix.meribee.net.apiRequest.DeviceDetail
import com.lorralix.meribee.rootview.RootActivity
import com.lorralix.meribee.rootview.meview.UserActivity
import com.lorralix.meribee.udp.UdpClient
import com.lorralix.meribee.utils.DataStoreUtils
import com.lorralix.meribee.utils.MqttTopicUtils
import com.lorralix.meribee.utils.OssUtils
import com.lorralix.meribee.utils.ToastUtil
import com.lorralix.meribee.gone
import com.lorralix.meribee.visible
import com.lorralix.mqttpart.MqttConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.Subscribe

class BindRemoteGatewayActivity : BaseToolBarActivity() {

    companion object {
        /**
         * Lives in the companion object, so every instance of this activity shares it and it
         * outlives the screen; the adapter, the handler's grid sizing and doAddGw all read this
         * same list.
         */
        val gatewayList = ArrayList<GatewayBean>()
    }

    lateinit var binding: ActivityBindRemoteGatewayBinding
    /**
     * Device IDs already taken from the current LAN scan, used to drop repeated replies from the
     * same gateway.
     */
    val gatewayIds = ArrayList<String>()
    lateinit var lanAdapter: LanAdapter

    var remoteConnectFailDialog: OneChooseDialog? = null
    var connectDialog: ConnectDialog? = null

    val deviceService: GatewayService by lazy { ServiceCreator.create(GatewayService::class.java) }

    /**
     * Read from the intent in initData; true (the default) is the LAN bind flow, false is the
     * connect-to-cloud-gateway flow.
     */
    var isAdd = true
    var gatewayBean:GatewayBean? = null
    /**
     * Raised by either connect dialog's cancel listener; connectAppMqtt returns without starting
     * MQTT while it is true.
     */
    var cancel:Boolean = false
    var isAddGw:Boolean = false

    override fun initRootView() {
        super.initRootView()
        binding = ActivityBindRemoteGatewayBinding.inflate(layoutInflater)
        setContentView(binding.root)
        MyConfig.local = false
    }

    override fun initData() {
        super.initData()
        isAdd = intent.getBooleanExtra("isAdd", true)
        if (!isAdd) {
            // In connect mode (isAdd false), message 0 is queued on the main looper. It runs after
            // the current call returns, sizes the grid from gatewayList and refreshes the adapter.
            // The account's gateways are then fetched from the cloud and replace the list.
            handler.sendEmptyMessage(0)
            checkGateway()
        }
        getUserInfo()
    }

    /**
     * Loads the user profile. On code 10001 it stores the user in MyConfig and shows the nickname.
     * On 40007 it sends the user to the login screen and closes this one.
     */
    private fun getUserInfo() {
        val token = DataStoreUtils.getString("token", "")
        LogUtils.print("bind gw getUser")
        ServiceCreator.create(UserService::class.java).getUserDetail()
            .observe(this) { response ->
                when (response.code) {
                    "10001" -> {
                        val data = response.data
                        MyConfig.user = data?.user
                        if (MyConfig.user == null) return@observe

                        // The avatar is downloaded again only when the server's latestUpdated
                        // differs from the stored value; when they match, the file already on disk
                        // is shown through initPic.
                        if (!MyConfig.user?.latestUpdated.equals(
                                DataStoreUtils.getString(
                                    "latestUpdated"
                                )
                            )
                        ) {
                            OssUtils.downPicAndSaveRetrofit(
                                this,
                                token,
                                DataStoreUtils.getString("user_id")
                            )
                        } else {
                            initPic()
                        }
                        binding.userName.text = MyConfig.user?.nickname
                    }

                    "40007" -> {
                        // Code 40007 is handled as an ended session: the user is told, and the
                        // login screen replaces this one.
                        ToastUtil.showToast(R.string.code_40007)
                        startActivity(
                            Intent(
                                this@BindRemoteGatewayActivity,
                                LoginPreActivity::class.java
                            )
                        )
                        finish()
                    }
                }
            }
    }

    /**
     * Both collections are cleared first, so each scan starts from an empty grid. A gateway is
     * added only the first time its deviceID is reported.
     */
    private fun getLocalGateway() {
        gatewayIds.clear()
        gatewayList.clear()
        UdpClient.scanGateway(object : UdpClient.ScanGatewayListener {
            override fun getGateway(gateway: GatewayBean) {
                if (!gatewayIds.contains(gateway.deviceID)) {
                    // Every gateway found on the LAN is marked with the owner role before it is
                    // listed.
                    gateway.accessRole = "owner"
                    gatewayIds.add(gateway.deviceID)
                    gatewayList.add(gateway)

                    // Message 0 is posted to the main-looper handler for each new gateway, so the
                    // grid column count and the adapter refresh run on the main thread.
                    handler.sendMessage(handler.obtainMessage(0))
                }
            }
        })
    }

    /**
     * Add mode starts with only the add panel visible and the header hidden. Connect mode shows
     * the list at once, with a header button that opens BindAddRemoteGatewayActivity.
     */
    override fun initView() {
        super.initView()
        if (isAdd) {
            initToolbar(binding.headView.toolBar, R.mipmap.close)
            binding.headView.title.setText(R.string.add_gateway)
            binding.llAddGw.visible()
            binding.linearLayout.gone()
            binding.rcv.gone()
            binding.headView.cl.gone()
            binding.headView.title.gone()
        } else {
            binding.headView.title.setText(R.string.connect)
            binding.progress.gone()
            binding.bindTip.setText(R.string.select_one_connect)
            binding.headView.rightIv.setImageResource(R.mipmap.add)
            binding.headView.rightIv.visible()
            binding.headView.rightIv.setOnClickListener { doAddGw() }
        }
        binding.headView.done.gone()
        binding.headView.cl.setBackgroundColor(Color.TRANSPARENT)

        // The adapter is given the shared gatewayList itself, so later changes to that list only
        // appear after setList is called.
        lanAdapter = LanAdapter(R.layout.item_gateway, gatewayList, isAdd)
        binding.rcv.adapter = lanAdapter
        lanAdapter.setOnItemClickListener { _, _, position ->
            gatewayBean = gatewayList[position]
            // gatewayBean must be set here before click runs, because handler message 1, which
            // click posts, reads it to build the dialog title.
            MqttTopicUtils.gatewayId = gatewayBean!!.deviceID
            MyConfig.currentGatewayBean = gatewayBean
            MyConfig.current_gateway_id = gatewayBean!!.deviceID
            MyConfig.currentRole = gatewayBean!!.accessRole
            MqttTopicUtils.subGwIds.clear()
            MyConfig.messageSend = MqttTopicUtils //切换到远程，不能使用udp直接发送
            // Reset so a cancel from an earlier attempt does not make connectAppMqtt return early for
            // this one.
            cancel = false
            if (isAdd) {
                click(position)
            } else {
                var name = gatewayBean!!.name
                // A gateway with no name is shown in the dialog by its device ID.
                if (name == null) name = gatewayBean!!.deviceID
                connectDialog = ConnectDialog(this, false, name)
                showConnectDialog()
                connectDialog?.setListener(object : ConnectDialog.ConnectListener {
                    override fun cancel() {
                        this@BindRemoteGatewayActivity.cancel = true
                    }
                })
                connectAppMqtt()
            }
        }
        // Switches from the add panel to the scan panel and starts a fresh LAN scan.
        binding.addGw.setOnClickListener {
            binding.llAddGw.gone()
            binding.linearLayout.visible()
            binding.userInfo.gone()
            binding.rcv.visible()
            binding.headView.cl.visible()
            binding.headView.title.visible()
            binding.headView.done.gone()
            getLocalGateway()
        }
        binding.userInfo.setOnClickListener {
            val intent = Intent(this, UserActivity::class.java)
            intent.putExtra("startActivity", "gateway")
            startActivity(intent)
        }
    }

    /**
     * Passes the device IDs of every gateway now listed as the "gatewayIds" extra.
     */
    private fun doAddGw() {
        val ids = ArrayList<String>()
        for (g in gatewayList) {
            ids.add(g.deviceID)
        }
        val intent = Intent(this, BindAddRemoteGatewayActivity::class.java)
        intent.putStringArrayListExtra("gatewayIds", ids)
        startActivity(intent)
    }

    /**
     * Shows the timed connect dialog through handler message 1. The bind listener is set before
     * bindCloudGateway is sent, so the reply has a receiver when it arrives.
     */
    private fun click(position: Int) {
        val clicked = gatewayList[position]
        handler.sendEmptyMessage(1)
        UdpClient.setBindListener(object : UdpClient.BindListener {
            override fun bindResult(bindResponse: BindResponse) {
                // 200 goes on to cloud registration. 6620 means the gateway is already bound. Any
                // other code is shown as bound to someone else. Both failures close the connect
                // dialog first.
                if (bindResponse.code == 200) {//成功
                    registerGwInCloud(clicked.deviceID, clicked.name)
                } else if (bindResponse.code == 6620) {//已被绑定
                    dismissDialog()
                    showBind()
                } else { //绑定别人的
                    dismissDialog()
                    showBindOther()
                }
            }
        })
        UdpClient.bindCloudGateway(clicked)
    }

    /**
     * Shows the add-failed dialog for a gateway that is already bound (code 6620).
     */
    fun showBind() {
        val header = getString(R.string.add_failed)//标题
        val message = getString(R.string.bind_tip)//内容文字
        val okText = getString(R.string.ok)//按钮文字
        val okTextColor = getColor(R.color.orange)//按钮文字颜色
        OneContentChooseDialog(header, message, okText, okTextColor)
            .show(supportFragmentManager, "")
    }

    /**
     * Shows the add-failed dialog for any bind code other than 200 or 6620.
     */
    fun showBindOther() {
        val header = getString(R.string.add_failed)//标题
        val message = getString(R.string.bind_other_tip)//内容文字
        val okText = getString(R.string.ok)//按钮文字
        val okTextColor = getColor(R.color.orange)//按钮文字颜色
        OneContentChooseDialog(header, message, okText, okTextColor)
            .show(supportFragmentManager, "")
    }

    private fun registerGwInCloud(gatewayBeanId: String, name: String?) {
        GlobalScope.launch(Dispatchers.Main) {
            LogUtils.print(Thread.currentThread().name + " ??")
            // If the gateway has no name, its device ID is also used as the friendly name, for
            // example "gw-01" for both fields.
            val deviceDetail = DeviceDetail(
                friendlyName = name ?: gatewayBeanId,
                deviceId = gatewayBeanId
            )
            val data = deviceService.registerGateway(deviceDetail)
            data.observe(this@BindRemoteGatewayActivity) {
                // Only 10001 continues to the MQTT connect; any other code closes the connect
                // dialog and is shown.
                when (it.code) {
                    "10001" -> {
                        isAddGw = true
                        connectAppMqtt()
                    }
                    else -> {
                        dismissDialog()
                        ToastUtil.showStateCode(it.code)
                    }
                }
            }
        }
    }

    /**
     * Sets up the app's MQTT client from the AppMqtt endpoint, username, password and client ID in
     * DataStoreUtils, then starts the service. The result comes back later through getMqttEvent,
     * not as a return value.
     */
    private fun connectAppMqtt() {
        if (cancel) return
        MqttConfig.initMqttConfig(
            DataStoreUtils.getString("AppMqttEndpoint"),
            DataStoreUtils.getString(
                "AppMqttUsername"
            ),
            DataStoreUtils.getString(
                "AppMqttPassword"
            ),
            DataStoreUtils.getString(
                "AppMqttClientID"
            ), false
        )
        MyApplication.application.startMqttService()
    }

    @Subscribe
    fun getMqttEvent(event: MqttConnectEvent) {
        val msg = event.msg
        if (msg == MqttConnectEvent.MQTT_CONNECTED) {
            LogUtils.print("mqtt 连接成功")
            dismissDialog()
            if (gatewayBean != null) {
                // runBlocking makes the last_gateway_id write finish before RootActivity starts,
                // so the next screen can read it.
                runBlocking {
                    DataStoreUtils.putString(
                        "last_gateway_id",
                        gatewayBean!!.deviceID
                    )
                }
            }
            UdpClient.close()
            startActivity(Intent(this, RootActivity::class.java))
            MyConfig.connect = true
            finish()
        } else if (msg == MqttConnectEvent.MQTT_CONNECT_LOST) {
            MyApplication.application.stopMqttConnect()
            dismissDialog()
            showConnectFail()
        } else if (msg == MqttConnectEvent.MQTT_CONNECT_FAIL) {
            MyApplication.application.stopMqttConnect()
            dismissDialog()
            showConnectFail()
        }
    }

    @Subscribe
    fun getUserEvent(event: UserEvent) {
        val msg = event.msg
        if ((msg == "UserIcon" || msg == "UserNameUpdate") && MyConfig.user != null) {
            binding.userName.text = MyConfig.user!!.nickname
            initPic()
        }
    }

    @Subscribe
    fun getGatewayEvent(event: GatewayEvent) {
        if (event.msg == "GatewayAdd") {
            finish()
        }
    }

    /**
     * Replaces gatewayList with the account's gateways, built with empty strings, true flags and
     * an empty list for the fields the cloud does not supply. The accessRole is taken from the
     * cloud, with an empty string when it is null.
     */
    private fun checkGateway() {
        val service = MeribeeServiceCreator.create(GatewayService::class.java)

        service.getGateways().observe(this) {
            dismissProgress()
            when (it.code) {
                "10001" -> {
                    val data = it.data
                    val list = data?.list
                    // A missing list returns before gatewayList is cleared, so the previous
                    // entries stay on screen.
                    if (list == null) return@observe

                    gatewayList.clear()
                    for (g in list) {
                        val gatewayBean = GatewayBean(
                            g.friendlyName,
                            g.deviceId,
                            "",
                            true,
                            g.accessRole ?: "",
                            "",
                            true,
                            "",
                            ArrayList(),
                            0
                        )

                        gatewayList.add(gatewayBean)
                        lanAdapter.setList(gatewayList)
                    }
                }
                "40007" -> {
                    ToastUtil.showToast(R.string.token_invalidate)
                    startActivity(
                        Intent(
                            this@BindRemoteGatewayActivity,
                            LoginPreActivity::class.java
                        )
                    )
                    // The blocking writes clear both tokens before finish.
                    DataStoreUtils.putStringBlock("token", "")
                    DataStoreUtils.putStringBlock("refresh_token", "")
                    finish()
                }
            }
        }
    }

    /**
     * Loads the avatar file that OssUtils writes for the current user ID. Memory and disk caches
     * are skipped, so a newly replaced file with the same path is shown instead of a cached copy.
     */
    private fun initPic() {
        val file = OssUtils.write(this, DataStoreUtils.getString("user_id"))
        Glide.with(this)
            .load(file)
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .placeholder(R.mipmap.default_gateway)
            .into(binding.userIcon)
    }

    /**
     * Builds the failure dialog once and reuses it. When it exists but is not visible, it is
     * dismissed and shown again, so repeated failures never stack a second copy.
     */
    fun showConnectFail() {
        if (remoteConnectFailDialog == null) {
            val header = getString(R.string.remote_connect_fail)
            val ok = getString(R.string.ok)
            remoteConnectFailDialog = OneChooseDialog(header, ok)
            remoteConnectFailDialog!!.setOkBtnTextColor(getColor(R.color.orange))
            dialogFragmentPresenter.show(
                remoteConnectFailDialog!!,
                "remoteConnectFailDialog"
            )
        } else {
            if (!remoteConnectFailDialog!!.isVisible) {
                remoteConnectFailDialog?.dismiss()
                dialogFragmentPresenter.show(
                    remoteConnectFailDialog!!,
                    "remoteConnectFailDialog"
                )
            }
        }
    }

    /**
     * Runs on the main looper. Message 0 sizes the grid and refreshes the adapter from
     * gatewayList. Message 1 opens the timed connect dialog for gatewayBean.
     */
    val handler = Handler(Looper.getMainLooper(),
        Handler.Callback {
            when (it.what) {
                0 -> {
                    if (gatewayList.isNotEmpty()) {
                        val size = gatewayList.size
                        // One column per gateway up to three: 1 gateway gives 1 column, 2 give 2,
                        // and 5 give 3 columns.
                        if (size < 3) {
                            binding.rcv.layoutManager = GridLayoutManager(this, size)
                        } else {
                            binding.rcv.layoutManager = GridLayoutManager(this, 3)
                        }
                    }
                    lanAdapter.setList(gatewayList)
                }
                // Uses ConnectTimeDialog, unlike the connect-mode tap, which opens a plain
                // ConnectDialog. Both set the same cancel flag.
                1 -> {
                    var name = gatewayBean!!.name
                    if (name == null) name = gatewayBean!!.deviceID
                    connectDialog = ConnectTimeDialog(this, true, name)
                    showConnectDialog()
                    connectDialog?.setListener(object : ConnectDialog.ConnectListener {
                        override fun cancel() {
                            this@BindRemoteGatewayActivity.cancel = true
                        }
                    })
                }
            }
            return@Callback true
        })

    /**
     * Pending handler messages are removed, so a queued grid refresh or dialog show does not run
     * against this destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        dismissDialog()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * A dialog that is already showing is dismissed and shown again, so it ends up on screen
     * whatever its prior state.
     */
    private fun showConnectDialog() {
        connectDialog?.let {
            if (it.isShowing) it.dismiss()
            if (!it.isShowing) it.show()
        }
    }

    private fun dismissDialog() {
        if (connectDialog != null && connectDialog!!.isShowing) {
            connectDialog!!.dismiss()
        }
    }

    /**
     * In add mode, navigation from the scan panel returns to the add panel instead of leaving. The
     * UDP client is closed in both modes.
     */
    override fun onNavigationOnClick() {
        if (isAdd) {
            if (binding.llAddGw.isVisible) {
                super.onNavigationOnClick()
            } else {
                binding.llAddGw.visible()
                binding.linearLayout.gone()
                binding.userInfo.visible()
                binding.rcv.gone()
                binding.headView.cl.gone()
            }
        } else {
            super.onNavigationOnClick()
        }
        UdpClient.close()
    }

    /**
     * Mirrors onNavigationOnClick, except that UdpClient is closed only in add mode.
     */
    override fun onBackPressed() {
        if (isAdd) {
            if (binding.llAddGw.isVisible) {
                super.onBackPressed()
            } else {
                binding.llAddGw.visible()
                binding.linearLayout.gone()
                binding.userInfo.visible()
                binding.rcv.gone()
                binding.headView.cl.gone()
            }
            UdpClient.close()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * These base-class hooks are empty here, so this screen does nothing for any of them.
     */
    override fun doLostConnect(i: Int) {}

    override fun doOnResume() {}

    override fun doResetGwCloud() {}

    override fun doUserBeOwner() {}

    override fun doUserDeleteFromGateway() {}

    override fun finishToHome(event: FinishToHomeEvent) {}

}
