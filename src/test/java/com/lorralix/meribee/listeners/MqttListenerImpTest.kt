/*
 * Feeds gateway JSON to MqttListenerImp and checks the device, property, scene and group caches it
 * fills. The first test runs end to end through the local broker after connectGateway. The others
 * call messageArrived directly, with no connection, on data seeded in the test. Results are
 * awaited with waitFor, and the base class empties the caches afterwards.
 */
package com.lorralix.meribee.listeners

import com.lorralix.meribee.AppTest
import com.lorralix.meribee.bean.DeviceManager
import com.lorralix.meribee.bean.DevicePropertyManager
import com.lorralix.meribee.bean.GroupManager
import com.lorralix.meribee.bean.MyConfig
import com.lorralix.meribee.bean.SceneManager
import com.lorralix.meribee.bean.TslManager
import com.lorralix.meribee.bean.mqttsub.Device
import com.lorralix.meribee.utils.MessageSend
import com.lorralix.meribee.utils.MqttTopicUtils
import com.lorralix.mqttpart.MqttManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import android.icu.util.TimeZone

class MqttListenerImpTest : AppTest() {
    @Test
    fun gatewayMessagesUpdateTheManagers() {
        connectGateway() // device list, TSL replies with their property reads, scene and group lists
        val light = "00158D0000A1B201"
        assertEquals("MB-LT01", TslManager.getTsl(light)?.productId)
        // Published by the app's own client on the gateway's notify topic, so the message comes
        // back through the app's subscription as if the gateway had sent it.
        fun notify(json: String) = MqttManager.publish(MqttTopicUtils.notifyTopic("GW-0001"), json)
        notify("""{"method":"thing.subdevice.leave","params":{"deviceID":"$light","reason":"0"}}""")
        waitFor { DeviceManager.getDevice(light)?.online == "0" }
        notify("""{"method":"thing.subdevice.online","params":{"deviceID":"$light","deviceType":"010C"}}""")
        waitFor { DeviceManager.getDevice(light)?.online == "1" }
        // Here deviceID sits at the top level, not inside params.
        notify("""{"method":"thing.subdevice.delete","deviceID":"$light"}""")
        waitFor { DeviceManager.getDevice(light) == null && DevicePropertyManager.getDeviceProperty(light) == null }
    }

    /**
     * A direct call with no broker involved; the topic is just "t".
     */
    private fun arrive(json: String) = MqttListenerImp.messageArrived("t", json)
    private fun property() = DevicePropertyManager.getDeviceProperty("D1")

    @Test
    fun propertiesWrittenByFieldNameAndLeaveReasonZeroOnlyMarksOffline() {
        // Seeded directly, because no gateway connection exists in this test.
        DeviceManager.add(Device("D1", "0100", online = "1"))
        // NoSuchField matches no property and must not keep the known fields from being written.
        arrive("""{"method":"thing.event.property.post","deviceID":"D1","params":{"OnOff":{"value":1},
            "TempMeasuredValue":{"value":22.5},"NoSuchField":{"value":3}}}""")
        waitFor { property()?.TempMeasuredValue == 22.5f }
        // get_reply carries plain values in data instead of {"value":...} objects, and OnOff from
        // the earlier post has to survive it.
        arrive("""{"method":"thing.property.get_reply","code":200,"deviceID":"D1","data":{"CurrentLevel":7}}""")
        waitFor { property()!!.CurrentLevel == 7 && property()!!.OnOff == 1 }
        arrive("""{"method":"thing.subdevice.leave","params":{"deviceID":"D1","reason":"0"}}""")
        waitFor { DeviceManager.getDevice("D1")?.online == "0" && property() != null }
        // Reason "1", unlike "0", removes the device and its properties.
        arrive("""{"method":"thing.subdevice.leave","params":{"deviceID":"D1","reason":"1"}}""")
        waitFor { DeviceManager.getDevice("D1") == null && property() == null }
    }

    @Test
    fun groupListCachedOnlyOn200AndScenesDeduplicatedById() {
        // A code of 500 must leave the group list untouched, so "bad" is never cached.
        arrive("""{"method":"thing.group.enum_reply","code":500,"data":{"groups":[{"groupIdentifier":"bad"}]}}""")
        arrive("""{"method":"thing.group.enum_reply","code":200,"data":{"groups":[{"groupIdentifier":"ok"}]}}""")
        // Two scenes share the id s1; only the first one, "First", is kept.
        arrive("""{"method":"thing.scenes.list_reply","code":200,"data":{"scenes":[
            {"sceneIdentifier":"s1","scenesName":"First"},{"sceneIdentifier":"s1","scenesName":"Second"}]}}""")
        waitFor { GroupManager.getGroup("ok") != null && SceneManager.getAllScenes().isNotEmpty() }
        assertNull(GroupManager.getGroup("bad"))
        assertEquals(listOf("First"), SceneManager.getAllScenes().map { it.scenesName })
    }

    @Test
    fun configReplyWithoutATimezoneSetsTheDevicesZone() {
        var sent: String? = null
        // Every MessageSend call goes on to MqttTopicUtils except timezoneSet, which only records
        // the zone; the base class restores messageSend afterwards.
        MyConfig.messageSend = object : MessageSend by MqttTopicUtils {
            override fun timezoneSet(timezoneId: String, id: String?) { sent = timezoneId }
        }
        // A 404 for Timezone, meaning the gateway has no zone set, must make the listener send the
        // device's default zone id.
        arrive("""{"method":"thing.config.get_reply","code":404,"identifier":"Timezone"}""")
        waitFor { sent == TimeZone.getDefault().id }
    }
}
