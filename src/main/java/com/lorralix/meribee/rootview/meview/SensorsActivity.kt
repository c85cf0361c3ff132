/*
 * Shows every device that DeviceTypeUtils classifies as a sensor as one titled section in a
 * RecyclerView, or an empty view when there are none. initData rebuilds roomDevices from
 * DeviceManager, initView wires the RoomDeviceAdapter over that same list, and getEvent keeps it
 * current as DeviceEvent messages arrive on the main thread. Tapping or long-pressing a device row
 * opens DeviceActivity for that device. The activity is unregistered from the default EventBus in
 * onDestroy.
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

class SensorsActivity : BaseToolBarActivity() {
    lateinit var binding: FragmentRoomDevicesBinding
    /**
     * This list instance is handed to the adapter, so initData clears and refills it in place
     * instead of assigning a new list.
     */
    var roomDevices = arrayListOf<SectionDevice>()
    lateinit var adapter: RoomDeviceAdapter
    override fun initRootView() {
        binding = FragmentRoomDevicesBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }

    override fun initData() {
        super.initData()
        // Sensors are collected first so the header is added only when at least one exists; three
        // sensors give four rows, the header at 0 and devices at 1 to 3.
        val temp = arrayListOf<Device>()
        DeviceManager.getAllDevices().forEach {
            if (DeviceTypeUtils.getDeviceType(it) == DeviceType.SENSOR) {
                temp.add(it)
            }
        }
        roomDevices.clear()
        if (temp.isNotEmpty()) {
            // A header row with no device and the sensors title; both click listeners skip it
            // through isHeader.
            roomDevices.add(
                SectionDevice(
                    null,
                    getString(R.string.sensors),
                    false,
                    0,
                    true
                )
            )
            temp.forEach {
                roomDevices.add(SectionDevice(it))

            }
        }
        // roomDevices is empty only when no sensor was found, since the header is added together
        // with the devices.
        lifecycleScope.launch(Dispatchers.Main) {
            if (roomDevices.isEmpty()) {
                binding.emptyView.clEmpty.visible()
            } else {
                binding.emptyView.clEmpty.gone()
            }
        }
    }

    override fun initView() {
        super.initView()
        binding.headView.title.setText(R.string.sensors)
        initToolbar(binding.headView.toolBar)
        binding.emptyView.emptyTip.setText(R.string.no_sensor_in_gateway)
        binding.headView.done.gone()
        adapter = RoomDeviceAdapter(
            R.layout.item_head,
            R.layout.item_device2,
            roomDevices
        )
        (binding.rcv.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        binding.rcv.adapter = adapter
        adapter.setOnItemClickListener { _, view, position ->
            val data = roomDevices[position]
            if (data.isHeader) {
                return@setOnItemClickListener
            }
            if (data.device == null) {
                return@setOnItemClickListener
            }
            val intent = Intent(this, DeviceActivity::class.java)
            intent.putExtra("device", data.device!!)
            intent.putExtra("fromRoom", true)
            startActivity(intent)

        }
        // A long press does the same as a tap and returns true in every case, so the press is
        // always consumed.
        adapter.setOnItemLongClickListener { adapter, view, position ->
            val data = roomDevices[position]
            if (data.isHeader) {
                return@setOnItemLongClickListener true
            }
            if (data.device == null) {
                return@setOnItemLongClickListener true
            }
            val intent = Intent(this, DeviceActivity::class.java)
            intent.putExtra("device", data.device!!)
            intent.putExtra("fromRoom", true)
            startActivity(intent)
            true
        }
    }

    private fun toRoomEdit(view: View) {
        view.findNavController()
            .navigate(R.id.roomEditDest)

    }

    override fun onNavigationOnClick() {
        super.onNavigationOnClick()
    }


    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    // State changes refresh the matching rows; membership changes rebuild the whole list, on the
    // main thread, so never while the adapter reads it
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getEvent(event: DeviceEvent) {
        // Any other message is ignored.
        when (event.msg) {
            "DevicePropertyUpdate", "DeviceUpdate", "DeviceOnline", "DeviceOffline" -> {
                val deviceId = event.deviceId
                // Only rows whose device ID equals the event's ID are redrawn, each by its own
                // index.
                roomDevices.forEachIndexed { index, sectionDevice ->
                    if (sectionDevice.device?.deviceID == deviceId) {
                        lifecycleScope.launch(Dispatchers.Main) {
                            adapter.notifyItemChanged(index)
                        }
                    }
                }

            }
            "DeviceIn", "DeviceOut", "DeviceRoomChange", "DeviceListUpdate" -> {
                LogUtils.print(" device activity " + event.deviceId)
                // initData rebuilds roomDevices and updates the empty view; setList then passes
                // the rebuilt list to the adapter.
                initData()
                lifecycleScope.launch(Dispatchers.Main) {
                    adapter.setList(roomDevices)

                }
            }
        }
    }
}
