/*
 * Lists gateway devices that count as switches in a sectioned RecyclerView and keeps the rows
 * current from EventBus device events. initData filters DeviceManager's devices into roomDevices
 * as a header row followed by one row per device, and initView hands that same list to
 * RoomDeviceAdapter, so adapter positions are indexes into roomDevices. getEvent redraws single
 * rows for status changes and reruns initData for list changes. Tapping or long-pressing a device
 * row opens DeviceActivity for that device.
 */
package com.lorralix.meribee.rootview.meview

import android.content.Intent
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.navigation.findNavController
import androidx.recyclerview.widget.SimpleItemAnimator
import com.lorralix.commonpart.utils.LogUtils
import com.lorralix.meribee.BaseToolBarActivity
import com.lorralix.meribee.R
import com.lorralix.meribee.adapter.RoomDeviceAdapter
import com.lorralix.meribee.bean.DeviceManager
import com.lorralix.meribee.bean.DeviceType
import com.lorralix.meribee.bean.GenericType
import com.lorralix.meribee.bean.SectionDevice
import com.lorralix.meribee.bean.mqttsub.Device
import com.lorralix.meribee.databinding.FragmentRoomDevicesBinding
import com.lorralix.meribee.event.DeviceEvent
import com.lorralix.meribee.gone
import com.lorralix.meribee.rootview.deviceview.DeviceActivity
import com.lorralix.meribee.utils.DeviceTypeUtils
import com.lorralix.meribee.visible
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SwitchesActivity : BaseToolBarActivity() {


    lateinit var binding: FragmentRoomDevicesBinding

    /**
     * Shared by initData, the adapter and both click handlers, so it is cleared and refilled in
     * place rather than replaced.
     */
    var roomDevices = ArrayList<SectionDevice>()
    lateinit var adapter: RoomDeviceAdapter

    override fun initRootView() {
        binding = FragmentRoomDevicesBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }

    override fun initData() {
        super.initData()
        val switches = mutableListOf<Device>()
        DeviceManager.getAllDevices().forEach { device ->
            val devicetype: DeviceType = DeviceTypeUtils.getDeviceType(device)
            when (devicetype) {
                DeviceType.SWITCH -> {
                    // Only IDs ending in "-1" are kept, so a switch that appears as "abc-1" and
                    // "abc-2" gives one row, from "abc-1".
                    if (device.deviceID.endsWith("-1")) {
                        switches.add(device)
                    }
                }

                // Generic devices count as switches only when their generic type is GreenPower;
                // every other type is skipped.
                DeviceType.GENERIC -> {
                    val genericType = DeviceTypeUtils.getGenericType(device)
                    if (genericType == GenericType.GreenPower) {
                        switches.add(device)
                    }
                }

                else -> {}
            }
        }
        // Clearing first keeps repeated calls from getEvent from adding duplicate rows to the list
        // the adapter already holds.
        roomDevices.clear()
        // With no matches the list stays empty and no header is added, which makes the empty view
        // show below.
        if (switches.isNotEmpty()) {
            var name = getString(R.string.switches)
            // The header row carries no device and is marked as a header; the click handlers use
            // either fact to ignore it.
            roomDevices.add(SectionDevice(null, name, false, 0, true))
            switches.forEach {
                roomDevices.add(SectionDevice(it))
            }
        }
        // The empty view is shown only when no switch matched at all, and hidden otherwise.
        lifecycleScope.launch(Dispatchers.Main) {
            if (roomDevices.isEmpty()) {
                val clEmpty = binding.emptyView.clEmpty
                clEmpty.visible()
            } else {
                val clEmpty = binding.emptyView.clEmpty
                clEmpty.gone()
            }
        }
    }

    override fun initView() {
        super.initView()
        binding.headView.title.setText(R.string.switches)
        val toolBar = binding.headView.toolBar
        initToolbar(toolBar)
        binding.emptyView.emptyTip.setText(R.string.no_switch_in_gateway)
        val done = binding.headView.done
        done.gone()
        // Header rows use item_head and device rows use item_device2, both backed by roomDevices.
        adapter = RoomDeviceAdapter(
            R.layout.item_head,
            R.layout.item_device2,
            roomDevices
        )
        // The cast assumes the RecyclerView's animator is a SimpleItemAnimator. Turning off change
        // animations stops rows from animating on every notifyItemChanged sent by getEvent.
        val simpleItemAnimator = binding.rcv.itemAnimator as SimpleItemAnimator
        simpleItemAnimator.supportsChangeAnimations = false
        binding.rcv.adapter = adapter
        // position indexes roomDevices directly, so the list must not change between binding and
        // click.
        adapter.setOnItemClickListener { _, _, position ->
            val sectionDevice = roomDevices[position]
            if (sectionDevice.isHeader) return@setOnItemClickListener
            val device = sectionDevice.device ?: return@setOnItemClickListener
            val intent = Intent(this, DeviceActivity::class.java)
            intent.putExtra("device", device)
            intent.putExtra("fromRoom", true)
            startActivity(intent)
        }
        // Same action as a tap; returning true in every branch marks the long press as handled.
        adapter.setOnItemLongClickListener { _, _, position ->
            val sectionDevice = roomDevices[position]
            if (sectionDevice.isHeader) return@setOnItemLongClickListener true
            val device = sectionDevice.device ?: return@setOnItemLongClickListener true
            val intent = Intent(this, DeviceActivity::class.java)
            intent.putExtra("device", device)
            intent.putExtra("fromRoom", true)
            startActivity(intent)
            true
        }
    }

    private fun toRoomEdit(view: View) {
        view.findNavController().navigate(R.id.roomEditDest)
    }

    override fun onNavigationOnClick() {
        super.onNavigationOnClick()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    // On the main thread, so the list is never rebuilt while the adapter reads it.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getEvent(event: DeviceEvent) {
        val msg = event.msg
        when (msg) {
            "DeviceUpdate", "DevicePropertyUpdate" -> {
                // Every row whose device ID matches is redrawn by index; if nothing matches,
                // nothing happens.
                val deviceId = event.deviceId
                roomDevices.forEachIndexed { index, sectionDevice ->
                    if (sectionDevice.device?.deviceID == deviceId) {
                        lifecycleScope.launch(Dispatchers.Main) {
                            adapter.notifyItemChanged(index)
                        }
                    }
                }
            }

            "DeviceListUpdate", "DeviceRoomChange", "DeviceIn", "DeviceOut" -> {
                // The event's deviceId is logged only; the whole list is rebuilt whatever device
                // it names.
                LogUtils.print(" device activity " + event.deviceId)
                // roomDevices is rebuilt, then the adapter is handed the new list.
                initData()
                lifecycleScope.launch(Dispatchers.Main) {
                    adapter.setList(roomDevices)
                }
            }

            "DeviceOnline", "DeviceOffline" -> {
                // Online and offline changes redraw the matching row in the same way as property
                // updates do.
                val deviceId = event.deviceId
                roomDevices.forEachIndexed { index, sectionDevice ->
                    if (sectionDevice.device?.deviceID == deviceId) {
                        lifecycleScope.launch(Dispatchers.Main) {
                            adapter.notifyItemChanged(index)
                        }
                    }
                }
            }
        }
    }
}
