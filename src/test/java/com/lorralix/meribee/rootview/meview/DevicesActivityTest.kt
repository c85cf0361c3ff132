/*
 * Tests the all-devices list and its siblings, the sensors and switches lists. The lists are built
 * from DeviceManager as section headers interleaved with device rows. A tap toggles a device
 * through the gateway, and the gateway's property reports come back as DeviceEvent, which both the
 * screen and a counting subscriber in the test receive. Changes to the device list that are posted
 * from another thread must reach each adapter only on the main thread.
 */
package com.lorralix.meribee.rootview.meview

import android.view.View
import com.lorralix.meribee.AppTest
import com.lorralix.meribee.bean.DeviceManager
import com.lorralix.meribee.bean.MyConfig
import com.lorralix.meribee.rootview.deviceview.DeviceActivity
import com.lorralix.meribee.event.DeviceEvent
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A tall screen lets all seven rows be laid out at once, so findViewHolderForAdapterPosition finds
 * even the last row.
 */
@Config(qualifiers = "h1200dp")
class DevicesActivityTest : AppTest() {
    @Test
    fun tapTogglesDevicesAndGatewayReportsUpdateRows() {
        connectGateway()
        val activity = Robolectric.buildActivity(DevicesActivity::class.java).setup().get()
        // Rows in order are 0 Lights, 1 light, 2 Sockets, 3 socket, 4 Others, 5 thermostat and 6
        // the seventh device. Headers appear by name and devices by id.
        assertEquals(listOf("Lights", "00158D0000A1B201", "Sockets", "00158D0000A1B202", "Others", "00158D0000A1B206",
            "00158D0000A1B207"), activity.roomDevices.map { it.device?.deviceID ?: it.name })
        fun row(i: Int): View? = activity.binding.rcv.findViewHolderForAdapterPosition(i)?.itemView
        waitFor { row(6) != null }

        val reports = ConcurrentHashMap<String, Int>() // gateway property reports per device
        // EventBus delivers on the posting thread by default, so the counts may be written off the
        // test thread; that is why the map is concurrent.
        EventBus.getDefault().register(object {
            @Subscribe fun on(e: DeviceEvent) { if (e.msg == "DevicePropertyUpdate") reports.merge(e.deviceId, 1, Int::plus) }
        })
        row(3)!!.performClick() // socket off -> On
        waitFor { row(3)!!.isSelected && reports["00158D0000A1B202"] == 1 }
        row(5)!!.performClick() // thermostat mode 4 -> 0
        waitFor { !row(5)!!.isSelected && reports["00158D0000A1B206"] == 1 }
        MyConfig.messageSend.callScene("scene_1") // the gateway turns light and socket off and reports it
        // The scene turns off the light and the socket, giving the light its first report and the
        // socket its second, after the earlier tap.
        waitFor { reports["00158D0000A1B201"] == 1 && reports["00158D0000A1B202"] == 2 }
        waitFor { !row(1)!!.isSelected && !row(3)!!.isSelected }

        // A long click opens the device's own screen, while a plain click toggles the device.
        row(1)!!.performLongClick()
        assertEquals(DeviceActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun listChangesPostedOffTheMainThreadRebuildTheListsOnIt() {
        connectGateway()
        val devices = Robolectric.buildActivity(DevicesActivity::class.java).setup().get()
        val sensors = Robolectric.buildActivity(SensorsActivity::class.java).setup().get()
        val switches = Robolectric.buildActivity(SwitchesActivity::class.java).setup().get()
        fun sizes() = listOf(devices.roomDevices.size, sensors.roomDevices.size, switches.roomDevices.size)
        val before = sizes()
        // Each removed id belongs to a different list: the light to devices, the sensor to
        // sensors, and the switch endpoint to switches.
        listOf("00158D0000A1B201", "00158D0000A1B203", "00158D0000A1B205-1").forEach { DeviceManager.remove(it) }
        // join makes the post finish before the check, just as an MQTT thread would post it.
        thread { EventBus.getDefault().post(DeviceEvent()) }.join() // as the MQTT thread posts it
        assertEquals(before, sizes()) // no list changes under its adapter off the main thread
        // The rebuild is handed to the main looper, so every list shrinks only once waitFor lets
        // the looper run.
        waitFor { sizes().zip(before).all { (now, was) -> now < was } }
    }

    @Test
    fun withoutDevicesShowsEmptyView() {
        // Without connectGateway no devices are known, so the list falls back to its empty view.
        val activity = Robolectric.buildActivity(DevicesActivity::class.java).setup().get()
        waitFor { activity.binding.emptyView.clEmpty.visibility == View.VISIBLE }
    }
}
