/*
 * Lists gateways found by a UDP scan on the local network, binds the one the user taps to the
 * account, registers it with the cloud, then opens an MQTT connection and moves on to
 * RootActivity. Scan results arrive in a listener, are deduplicated into the shared gatewayList
 * and reach the grid through the main-looper handler. A tap makes that gateway current in MyConfig
 * and MqttTopicUtils, then runs UDP bind, cloud registration and MQTT start in that order, each
 * step started only from the previous step's success callback. When isAdd is false the same grid
 * connects straight to MQTT without binding. The result returns as an MqttConnectEvent, and the
 * cancel flag set from the connect dialog can stop the chain before MQTT starts.
 */
package com.lorralix.meribee.loginview

import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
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
import com.lorralix.meribee.dialogs.ConnectFragmentInterface
import com.lorralix.meribee.dialogs.ConnectTimeDialog
import com.lorralix.meribee.event.FinishToHomeEvent
import com.lorralix.meribee.event.GatewayEvent
import com.lorralix.meribee.event.MqttConnectEvent
import com.lorralix.meribee.event.UserEvent
import com.lorralix.meribee.net.GatewayService
import com.lorralix.meribee.net.MeribeeServiceCreator
import com.lorralix.meribee.net.apiRequest.DeviceDetail
import com.lorralix.meribee.net.apiResponse.CloudDeviceResponse
import com.lorralix.meribee.net.apiResponse.DeviceListResponse
import com.lorralix.meribee.rootview.RootActivity
import com.lorralix.meribee.rootview.meview.UserActivity
import com.lorralix.meribee.udp.UdpClient
import com.lorralix.meribee.utils.DataStoreUtils
import com.lorralix.meribee.utils.MqttTopicUtils
import com.lorralix.meribee.utils.OssUtils
import com.lorralix.meribee.utils.ToastUtil
import com.lorralix.meribee.visible
import com.lorralix.meribee.gone
import com.lorralix.mqttpart.MqttConfig
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class BindAddRemoteGatewayActivity : BaseToolBarActivity() {
    lateinit var binding: ActivityBindRemoteGatewayBinding
    var isAdd: Boolean = true
    val deviceService: GatewayService by lazy { MeribeeServiceCreator.create(GatewayService::class.java) }
    /**
     * Holds the connect dialog shown last, a ConnectTimeDialog for binding or a ConnectDialog for
     * a plain connect; showConnectDialog and dismissDialog act only on this reference.
     */
    var connectDialog: ConnectDialog? = null
    lateinit var lanAdapter: LanAdapter
    /**
     * Device ids already taken from the current scan, so a gateway that answers more than once is
     * listed once; cleared together with gatewayList at each scan.
     */
    val gatewayIds = ArrayList<String>()
    /**
     * Set when the user cancels the connect dialog and reset on every tap; connectAppMqtt checks
     * it, so a cancelled attempt never starts MQTT even if cloud registration succeeds afterwards.
     */
    var cancel = false
    var isAddGw = false
    var gatewayBean: GatewayBean? = null
    /**
     * Only a successful connect leaves the screen; a lost connection and a failed connect both
     * stop the MQTT service, so the next tap starts it fresh, and both show the same failure
     * dialog.
     */
    @Subscribe
    fun getMqttEvent(mqttConnectEvent: MqttConnectEvent) {
        val msg = mqttConnectEvent.msg
        if (msg == MqttConnectEvent.MQTT_CONNECTED) {
            LogUtils.print("mqtt 连接成功")
            dismissDialog()
            gatewayBean?.let {
                // Blocks until the DataStore write is done, so the last gateway id is saved before
                // RootActivity is started and this screen finishes.
                runBlocking {
                    DataStoreUtils.putString(
                        "last_gateway_id",
                        it.deviceID
                    )
                }
            }
            UdpClient.close()
            val intent = Intent(this, RootActivity::class.java)
            startActivity(intent)
            MyConfig.connect = true
            // This event also reaches getGatewayEvent in every subscribed instance of this
            // activity, and each of them finishes as well.
            EventBus.getDefault()
                .post(
                    GatewayEvent(
                        null, null, null, true,
                        "GatewayAdd"
                    )
                )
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

    /**
     * Runs on the main looper so scan and bind callbacks can hand UI work here; message 0
     * refreshes the grid and message 1 opens the bind progress dialog, and returning true marks
     * the message as handled.
     */
    val handler: Handler = Handler(Looper.getMainLooper(), Handler.Callback { msg ->
        when (msg.what) {
            0 -> {
                if (gatewayList.isNotEmpty()) {
                    // Columns follow the count up to three: 2 gateways give 2 columns, 5 give 3;
                    // an empty list leaves the layout manager unchanged.
                    if (gatewayList.size < 3) {
                        binding.rcv.layoutManager =
                            GridLayoutManager(this, gatewayList.size)
                    } else {
                        binding.rcv.layoutManager = GridLayoutManager(this, 3)
                    }
                }
                lanAdapter.setList(gatewayList)
            }

            1 -> {
                // gatewayBean is assigned by the item click before click posts this message, so
                // the !! depends on that order; a gateway with a null name is shown by its device
                // id.
                val content = gatewayBean!!.name ?: gatewayBean!!.deviceID
                connectDialog = ConnectTimeDialog(this, true, content)
                showConnectDialog()
                connectDialog?.setListener(object : ConnectDialog.ConnectListener {
                    override fun onCancel(dialog: ConnectFragmentInterface, type: Int) {
                        cancel = true
                        isAddGw = false
                        MyApplication.application.stopMqttConnect()
                        dialog.dismiss()
                    }
                })
            }
        }
        true
    })

    /**
     * Swaps the add-button panel for the gateway grid and starts a new scan.
     */
    private fun clickAddGwBtn() {
        binding.llAddGw.gone()
        binding.linearLayout.visible()
        binding.userInfo.gone()
        binding.rcv.visible()
        binding.headView.cl.visible()
        binding.headView.title.visible()
        binding.headView.done.gone()
        getLocalGateway()
    }

    override fun initRootView() {
        super.initRootView()
        binding = ActivityBindRemoteGatewayBinding.inflate(this.layoutInflater)
        setContentView(binding.root)
        MyConfig.local = false
    }

    override fun initData() {
        super.initData()
    }

    private fun getLocalGateway() {
        // Both lists are emptied first so each scan starts clean; since gatewayList lives in the
        // companion object, this also empties the list seen by every other instance.
        gatewayIds.clear()
        gatewayList.clear()
        UdpClient.scanGateway(object : UdpClient.ScanGatewayListener {
            override fun getGateway(bean: GatewayBean) {
                if (!gatewayIds.contains(bean.deviceID)) {
                    // Each gateway found on the LAN is marked owner, which the item click then
                    // copies into MyConfig.currentRole.
                    bean.accessRole = "owner"
                    gatewayIds.add(bean.deviceID)
                    gatewayList.add(bean)
                    // The grid is not touched from the listener; message 0 makes the handler
                    // redraw it on the main looper.
                    handler.sendEmptyMessage(0)
                }
            }
        })
    }

    override fun initView() {
        super.initView()
        // The add panel is set up and then clickAddGwBtn swaps it out at once, so add mode opens
        // directly on a running scan.
        if (isAdd) {
            initToolbar(binding.headView.toolBar, R.mipmap.close)
            binding.headView.title.setText(R.string.add_gateway)
            binding.llAddGw.visible()
            binding.linearLayout.gone()
            binding.rcv.gone()
            binding.headView.cl.gone()
            binding.headView.title.gone()
            clickAddGwBtn()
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
        lanAdapter = LanAdapter(
            R.layout.item_gateway,
            gatewayList, isAdd
        )
        binding.rcv.setAdapter(lanAdapter)
        lanAdapter.setOnItemClickListener({ _, _, i ->
            gatewayBean = gatewayList[i]
            MqttTopicUtils.gatewayId = gatewayBean!!.deviceID
            MyConfig.currentGatewayBean = gatewayBean
            MyConfig.current_gateway_id = gatewayBean!!.deviceID
            MyConfig.currentRole = gatewayBean!!.accessRole
            MqttTopicUtils.subGwIds.clear()
            MyConfig.messageSend = MqttTopicUtils

            cancel = false

            if (isAdd) {
                click(i)
            } else {
                val content = gatewayBean!!.name ?: gatewayBean!!.deviceID
                connectDialog = ConnectDialog(this, false, content)

                showConnectDialog()
                connectDialog?.setListener(object : ConnectDialog.ConnectListener {
                    override fun onCancel(dialog: ConnectFragmentInterface, type: Int) {
                        cancel = true
                        isAddGw = false
                        MyApplication.application.stopMqttConnect()
                        dialog.dismiss()
                    }
                })
                // No bind or cloud registration here; the outcome arrives in getMqttEvent.
                connectAppMqtt()
            }
        })
        binding.addGw.setOnClickListener {
            clickAddGwBtn()
        }
        // The user info row is hidden at the end of initView, so this click works only after
        // something shows it again.
        binding.userInfo.setOnClickListener { v: View? ->
            val i =
                Intent(this, UserActivity::class.java)
            i.putExtra("startActivity", "gateway")
            startActivity(i)
        }
        binding.userInfo.gone()
    }

    private fun doAddGw() {
        val bindIds = ArrayList<String>()
        // Hands the ids of every gateway now in the list to BindAddRemoteGatewayActivity.
        for (bean in gatewayList) {
            bindIds.add(bean.deviceID)
        }
        val intent = Intent(this, BindAddRemoteGatewayActivity::class.java)
        intent.putStringArrayListExtra("gatewayIds", bindIds)
        startActivity(intent)
    }

    /**
     * The dialog goes up through the handler, and the bind outcome drives the next step from the
     * listener.
     */
    private fun click(i: Int) {
        val bean = gatewayList[i]
        handler.sendEmptyMessage(1)
        // The listener is replaced on every tap, so only the latest bind attempt reports back.
        UdpClient.setBindListener(object : UdpClient.BindListener {
            override fun bindResult(bindResponse: BindResponse) {
                // 200 keeps the dialog open and moves on to cloud registration; 6620 shows the
                // bind_tip failure and any other code the bind_other_tip failure, each after
                // closing the dialog.
                if (bindResponse.code == 200) {
                    registerGwInCloud(bean.deviceID, bean.name)
                } else if (bindResponse.code == 6620) {
                    dismissDialog()
                    showBind()
                } else {
                    dismissDialog()
                    showBindOther()
                }
            }
        })
        UdpClient.bindCloudGateway(bean)
    }

    /**
     * Shown for bind code 6620; showBindOther differs only in its message text.
     */
    fun showBind() {
        val title = getString(R.string.add_failed)
        val info = getString(R.string.bind_tip)
        val ok = getString(R.string.ok)
        val color = getColor(R.color.orange)
        val oneChooseDialog = OneContentChooseDialog(title, info, ok, color)
        oneChooseDialog.show(supportFragmentManager, "")
    }


    fun showBindOther() {
        val title = getString(R.string.add_failed)
        val info = getString(R.string.bind_other_tip)
        val ok = getString(R.string.ok)
        val color = getColor(R.color.orange)
        val oneChooseDialog = OneContentChooseDialog(title, info, ok, color)
        oneChooseDialog.show(supportFragmentManager, "")
    }

    /**
     * Runs on the main dispatcher because the returned LiveData is observed with this activity as
     * lifecycle owner, and LiveData.observe must be called on the main thread.
     */
    private fun registerGwInCloud(id: String, name: String?) {
        GlobalScope.launch(Dispatchers.Main){
            LogUtils.print(Thread.currentThread().name + " ??")
            val deviceDetail =
                DeviceDetail(null, id, null, name ?: id, null)
            val data = deviceService.registerGateway(deviceDetail)
            data.observe(this@BindAddRemoteGatewayActivity,
                Observer { response ->
                    if (response.code == "10001") {
                        isAddGw = true
                        connectAppMqtt()
                    } else {
                        // Any other code closes the connect dialog and is shown.
                        dismissDialog()
                        ToastUtil.showStateCode(response.code)
                    }
                })
        }

    }
    private fun connectAppMqtt() {
        // A cancel between the tap and this point ends the chain here, before any MQTT config is
        // applied.
        if (cancel) {
            return
        }
        // Broker endpoint, username, password and client id all come from DataStore; the service
        // started next reports back through MqttConnectEvent.
        MqttConfig.initMqttConfig(
            DataStoreUtils.getString("AppMqttEndpoint"),
            DataStoreUtils.getString("AppMqttUsername"),
            DataStoreUtils.getString("AppMqttPassword"), DataStoreUtils.getString("AppMqttClientID"), false
        )
        MyApplication.application.startMqttService()
    }

    override fun finishToHome(finishToHomeEvent: FinishToHomeEvent) {
    }

    /**
     * Refreshes the name and avatar only while a user is loaded; other messages are ignored.
     */
    @Subscribe
    fun getUserEvent(userEvent: UserEvent) {
        val msg = userEvent.msg
        if (msg == "UserIcon" || msg == "UserNameUpdate") {
            if (MyConfig.user != null) {
                binding.userName.text = MyConfig.user!!.nickname
                initPic()
            }
            // 当用户信息发生变更时的处理逻辑
        }
    }

    /**
     * Only GatewayAdd has an effect, closing this screen once any instance has connected a newly
     * added gateway.
     */
    @Subscribe
    fun getGatewayEvent(gatewayEvent: GatewayEvent) {
        when (gatewayEvent.msg) {
            "GatewayUpdate" -> {}
            "GatewayAdd" -> finish()
            "GatewayDelete" -> {}
            "GatewayMesh" -> {}
        }
    }

    private fun checkGateway() {
        MeribeeServiceCreator.create(GatewayService::class.java).getGateways()
            .observe(this) { result ->
                dismissProgress()
                if (result.code == "10001") {
                    val response: DeviceListResponse? =
                        result.data
                    val results: List<CloudDeviceResponse>? = response?.list
                    if (results != null) {
                        gatewayList.clear()
                        for (data in results) {
                            val bean = GatewayBean(data.friendlyName, data.deviceId, "", true,
                                data.accessRole ?: "", "", true, "", ArrayList(), 0)
                            gatewayList.add(bean)
                            lanAdapter.setList(gatewayList)
                        }
                    }
                } else if (result.code == "40007") {
                    ToastUtil.showToast(R.string.token_invalidate)
                    val intent = Intent(this, LoginPreActivity::class.java)
                    startActivity(intent)
                    DataStoreUtils.putStringBlock("token", "")
                    DataStoreUtils.putStringBlock("refresh_token", "")
                    finish()
                }
            }
    }

    /**
     * Memory and disk caching are both off, so a new avatar written to the same file is shown
     * instead of a stale cached image.
     */
    private fun initPic() {
        val file: File =
            OssUtils.write(this, DataStoreUtils.getString("user_id"))
        Glide.with(this).load(file)
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .placeholder(R.mipmap.default_gateway)
            .into(binding.userIcon)
    }

    /**
     * Created once and reused, so repeated connect failures never stack several failure dialogs.
     */
    var remoteConnectFailDialog: OneChooseDialog? = null

    fun showConnectFail() {
        if (remoteConnectFailDialog == null) {
            val title = getString(R.string.remote_connect_fail)
            val ok = getString(R.string.ok)
            remoteConnectFailDialog = OneChooseDialog(title, ok)
            remoteConnectFailDialog?.setOkBtnTextColor(getColor(R.color.orange))
            remoteConnectFailDialog?.let { dialog ->
                dialogFragmentPresenter.show(
                    dialog,
                    "remoteConnectFailDialog"
                )
            }

        } else {
            // A dialog already visible is left as it is; otherwise it is dismissed first and
            // presented again.
            if (!remoteConnectFailDialog?.isVisible!!) {
                remoteConnectFailDialog?.dismiss()
                dialogFragmentPresenter.show(
                    remoteConnectFailDialog!!,
                    "remoteConnectFailDialog"
                )
            }
        }
    }

    /**
     * Closes the connect dialog and drops pending handler messages, so a late message 0 or 1
     * cannot touch the views or open a dialog after destroy.
     */
    override fun onDestroy() {
        super.onDestroy()
        dismissDialog()
        handler.removeCallbacksAndMessages(null)
    }

    private fun showConnectDialog() {
        // A dialog already showing is dismissed and shown again, so a second call re-shows it
        // instead of being ignored.
        connectDialog?.let { dialog ->
            if (dialog.isShowing) {
                dialog.dismiss()
            }
            if (!dialog.isShowing) {
                dialog.show()
            }
        }
    }

    private fun dismissDialog() {
        connectDialog?.let { dialog ->
            if (dialog.isShowing) {
                dialog.dismiss()
            }
        }
    }

    /**
     * Both exits close the UDP client used for scanning and binding, in either order relative to
     * finish.
     */
    override fun onNavigationOnClick() {
        finish()
        UdpClient.close()
    }

    override fun onBackPressed() {
        UdpClient.close()
        finish()
    }

    override fun doLostConnect(lostSourceType: Int) {
    }

    override fun doOnResume() {
    }

    override fun doUserDeleteFromGateway() {
    }

    override fun doUserBeOwner() {
    }

    override fun doResetGwCloud() {
    }

    /**
     * Lives beyond any single activity and is shared by every instance, including the adapter
     * built in initView.
     */
    companion object {
        val gatewayList = ArrayList<GatewayBean>()
    }
}
