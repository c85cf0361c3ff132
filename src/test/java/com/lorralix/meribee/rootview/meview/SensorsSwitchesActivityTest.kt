/*
 * Checks that the sensors and switches screens list the expected rows and that tapping a device
 * row opens DeviceActivity for that device. listAndTap returns the row labels followed by the id
 * of the device that the tap opened, so one equality checks both the list and the navigation.
 */
package com.lorralix.meribee.rootview.meview

import androidx.recyclerview.widget.RecyclerView
import com.lorralix.meribee.AppTest
import com.lorralix.meribee.bean.DeviceManager
import com.lorralix.meribee.bean.SectionDevice
import com.lorralix.meribee.bean.mqttsub.Device
import com.lorralix.meribee.rootview.deviceview.DeviceActivity
import com.lorralix.meribee.utils.MqttTopicUtils
import com.lorralix.mqttpart.MqttManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SensorsSwitchesActivityTest : AppTest() {
    /** The rows (header text or device id) and the device a tap on row [tap] opens. */
    private fun listAndTap(rows: List<SectionDevice>, rcv: RecyclerView, tap: Int): List<String?> {
        waitFor { rcv.findViewHolderForAdapterPosition(tap) != null }
        rcv.findViewHolderForAdapterPosition(tap)!!.itemView.performClick()
        // A RecyclerView's context is its hosting activity here, which lets the test read the
        // intent that activity started.
        val started = shadowOf(rcv.context as android.app.Activity).nextStartedActivity
        assertEquals(DeviceActivity::class.java.name, started.component?.className)
        // Headers have no device, so they contribute their name, and the device carried in the
        // started intent is appended last.
        return rows.map { it.device?.deviceID ?: it.name } + started.getParcelableExtra<Device>("device")?.deviceID
    }

    @Test
    fun sensorsListsSensorsAndTapOpensDevice() {
        connectGateway()
        val a = Robolectric.buildActivity(SensorsActivity::class.java).setup().get()
        // The Sensors header comes first, then two sensors; tapping row 2 opens the second sensor.
        assertEquals(listOf("Sensors", "00158D0000A1B203", "00158D0000A1B204", "00158D0000A1B204"),
            listAndTap(a.roomDevices, a.binding.rcv, 2))
    }

    @Test
    fun switchesListsFirstEndpointsAndGreenPowerAndTapOpensDevice() {
        connectGateway()
        // Publishes the gateway's sub-device online notice on the gateway's notify topic, as the
        // gateway would, so DeviceManager learns about GP01.
        MqttManager.publish(MqttTopicUtils.notifyTopic("GW-0001"), """{"method":"thing.subdevice.online",
            "parentDeviceID":"GW-0001","params":{"deviceID":"GP01","deviceType":"0002","profile":"A1E0"}}""")
        waitFor { DeviceManager.getDevice("GP01") != null } // a GreenPower device, announced by the gateway
        val a = Robolectric.buildActivity(SwitchesActivity::class.java).setup().get()
        // Only the first endpoint of the wall switch is listed, next to the GreenPower device, and
        // tapping row 1 opens that endpoint.
        assertEquals(listOf("Switches", "00158D0000A1B205-1", "GP01", "00158D0000A1B205-1"),
            listAndTap(a.roomDevices, a.binding.rcv, 1))
    }
}
