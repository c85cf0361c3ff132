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
import org.greenrobot.eventbus.EventBus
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
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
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
