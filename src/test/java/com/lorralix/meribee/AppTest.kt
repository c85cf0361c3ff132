package com.lorralix.meribee

import android.os.Looper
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

/**
 * Base of the job tests: the host stand-ins run in-process on 127.0.0.1 with fresh state for every test, the UDP
 * target points at this machine, and the app's singletons start empty.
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
    fun waitFor(millis: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $millis ms")
            Thread.sleep(20)
        }
    }
}
