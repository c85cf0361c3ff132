package com.lorralix.meribee

import android.os.Looper
import androidx.lifecycle.LiveData
import com.lorralix.meribee.net.GatewayService
import com.lorralix.meribee.net.ServiceCreator
import com.lorralix.meribee.net.Wrapper
import com.lorralix.meribee.net.apiRequest.DeviceDetail
import com.lorralix.meribee.net.apiRequest.LoginRequest
import com.lorralix.meribee.utils.DataStoreUtils
import org.junit.Assert.assertEquals
import com.lorralix.meribee.bean.DeviceManager
import com.lorralix.meribee.bean.DevicePropertyManager
import com.lorralix.meribee.bean.GroupManager
import com.lorralix.meribee.bean.MyConfig
import com.lorralix.meribee.bean.SceneManager
import com.lorralix.meribee.bean.TslManager
import com.lorralix.stubs.Broker
import com.lorralix.stubs.CloudServer
import com.lorralix.stubs.GatewayStandIn
import com.lorralix.stubs.GatewayUdp
import com.lorralix.meribee.bean.GatewayBean
import com.lorralix.meribee.event.MqttConnectEvent
import com.lorralix.meribee.utils.MqttTopicUtils
import com.lorralix.mqttpart.MqttConfig
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Base of the app tests: the host stand-ins, the broker too, run in-process on 127.0.0.1 with fresh state for
 * every test, the UDP target points at this machine, and the app's singletons start empty.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun startHosts() {
        Broker.start()
        CloudServer.start()
        GatewayUdp.start()
        GatewayStandIn.start()
        AppSettings.udpTarget = "127.0.0.1"
    }

    @After
    fun stopHosts() {
        MyApplication.application.stopMqttConnect()
        GatewayStandIn.stop()
        GatewayUdp.stop()
        CloudServer.stop()
        Broker.stop()
        DeviceManager.getAllDevices().forEach {
            DeviceManager.remove(it.deviceID); DevicePropertyManager.remove(it.deviceID); TslManager.remove(it.deviceID)
        }
        SceneManager.getAllScenes().forEach { SceneManager.removeScene(it.sceneIdentifier) }
        GroupManager.getAllGroups().forEach { GroupManager.remove(it.groupIdentifier) }
        MyConfig.messageSend = com.lorralix.meribee.utils.MqttTopicUtils
        MyConfig.user = null
        MyConfig.currentToken = ""
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Connects to the gateway stand-in over the local broker as BindGatewayActivity does with saved credentials,
     * then (when [load]) asks for devices, scenes and rooms as RootActivity does and waits until the seed devices,
     * their properties, the scenes and the rooms are cached.
     */
    fun connectGateway(load: Boolean = true) {
        val id = GatewayStandIn.gatewayId()
        val connected = object {
            var done = false
            @Subscribe fun on(e: MqttConnectEvent) { if (e.msg == MqttConnectEvent.MQTT_CONNECTED) done = true }
        }
        EventBus.getDefault().register(connected)
        MqttConfig.initMqttConfig("127.0.0.1", "gateway-local", "local-secret", "", true)
        MyApplication.application.startMqttService()
        MqttTopicUtils.gatewayId = id
        MqttTopicUtils.subGwIds = arrayListOf()
        MyConfig.setCurrent_gateway_id(id)
        MyConfig.setCurrentGatewayBean(GatewayBean("Meribee Gateway", id, "127.0.0.1", true, "owner", "", true, "", arrayListOf(), 1883))
        MyConfig.setMessageSend(MqttTopicUtils)
        waitFor { connected.done }
        EventBus.getDefault().unregister(connected)
        MyConfig.setLocal(true); MyConfig.setGwConnect(true); MyConfig.setCurrentRole("owner"); MyConfig.setConnect(true)
        if (!load) return
        MyConfig.messageSend.getAllDevices(); MyConfig.messageSend.getAllScenes(); MyConfig.messageSend.getAllGroup()
        waitFor(20000) {
            DeviceManager.getAllDevices().size == 8 && SceneManager.getAllScenes().isNotEmpty() &&
                GroupManager.getAllGroups().isNotEmpty() &&
                DeviceManager.getAllDevices().all { DevicePropertyManager.getDeviceProperty(it.deviceID) != null }
        }
    }

    /** Runs the main looper until [done] holds, failing after [millis]. */
    fun waitFor(millis: Long = 20000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $millis ms")
            Thread.sleep(20)
        }
    }

    /** A request of [screen] the gateway leaves unanswered: its progress shows, and 8 s later ends with the timeout toast. */
    fun timesOut(screen: BaseFragment) {
        waitFor { screen.progressbarDialog!!.isShowing }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        waitFor { !screen.progressbarDialog!!.isShowing }
        assertEquals(screen.getString(R.string.gw_timeout), ShadowToast.getTextOfLatestToast())
    }

    /** The reply of a cloud request. */
    fun <T> call(data: LiveData<Wrapper<T>>): Wrapper<T> {
        var reply: Wrapper<T>? = null
        data.observeForever { reply = it }
        waitFor { reply != null }
        return reply!!
    }

    /** Signs in to the cloud as the seeded account and keeps the session as LoadingActivity would; the reply code. */
    fun signIn(pwd: String = "demo1234"): String {
        val reply = call(ServiceCreator.create(com.lorralix.meribee.net.UserService::class.java).login(LoginRequest("demo@lorralix.com", pwd)))
        reply.data?.let {
            MyConfig.currentToken = it.token
            DataStoreUtils.putStringBlock("token", it.token)
            DataStoreUtils.putStringBlock("user_id", it.userId)
        }
        return reply.code
    }

    /** Puts the gateway stand-in into the signed-in account, as the add-gateway screen does after the UDP bind. */
    fun addGatewayToAccount() = assertEquals("10001", call(ServiceCreator.create(GatewayService::class.java)
        .registerGateway(DeviceDetail(deviceId = "GW-0001", friendlyName = "Meribee Gateway"))).code)
}
