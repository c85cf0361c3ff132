/*
 * Shows every device from DeviceManager in one list, grouped under lights, sockets and others
 * headers. A tap toggles a device and a long press opens its detail screen. initData clears and
 * refills roomDevices, and initView builds the adapter over that same list instance, so later
 * rebuilds reach the adapter by refilling it. A tap sends a command through MyConfig.messageSend
 * and then updates the cached DeviceProperty before the list is redrawn. DeviceEvent posts either
 * redraw the matching rows or rebuild the whole list.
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
import com.lorralix.meribee.bean.DeviceProperty
import com.lorralix.meribee.bean.DevicePropertyManager
import com.lorralix.meribee.bean.DeviceType
import com.lorralix.meribee.bean.GenericType
import com.lorralix.meribee.bean.MyConfig
import com.lorralix.meribee.bean.SectionDevice
import com.lorralix.meribee.bean.mqttsub.Device
import com.lorralix.meribee.databinding.FragmentRoomDevicesBinding
import com.lorralix.meribee.event.DeviceEvent
import com.lorralix.meribee.gone
import com.lorralix.meribee.rootview.deviceview.DeviceActivity
import com.lorralix.meribee.utils.DevicePropertyUtils
import com.lorralix.meribee.utils.DeviceServiceUtils
import com.lorralix.meribee.utils.DeviceTypeUtils
import com.lorralix.meribee.visible
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DevicesActivity: BaseToolBarActivity(){
    /**
     * Holds both header rows and device rows, and its indexes are the adapter positions. The shown
     * code only clears and refills it and never assigns a new list.
     */
    var roomDevices = arrayListOf<SectionDevice>()
    lateinit var adapter: RoomDeviceAdapter
    lateinit var binding: FragmentRoomDevicesBinding
    override fun initRootView() {
        binding = FragmentRoomDevicesBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }

    override fun initData() {
        super.initData()
        val lights = arrayListOf<Device>()
        val sockets = arrayListOf<Device>()
        val other = arrayListOf<Device>()

        // LIGHT goes to lights, and GENERIC with SOCKET goes to sockets. GENERIC GreenPower
        // devices, sensors and switches are left out. Any other generic device and any other type,
        // such as HVAC or CURTAIN, goes to other.
        DeviceManager.getAllDevices().forEach {
            when(DeviceTypeUtils.getDeviceType(it)) {
                DeviceType.LIGHT -> lights.add(it)
                DeviceType.GENERIC -> {
                    val genericType = DeviceTypeUtils.getGenericType(it)
                    if (genericType == GenericType.SOCKET) {
                        sockets.add(it)
                    } else if (genericType != GenericType.GreenPower) {
                        other.add(it)
                    }
                }
                DeviceType.SENSOR,
                DeviceType.SWITCH -> {}
                else -> {
                    other.add(it)
                }
            }

        }

        // Clearing first keeps repeated calls from getEvent from adding the same rows twice.
        roomDevices.clear()

        // A header is added only for a group that has devices, in the order lights, sockets,
        // others. For example, two lights, no sockets and one other device give five rows: header,
        // light, light, header, other.
        if (lights.isNotEmpty()) {
            roomDevices.add(SectionDevice(header = getString(R.string.lights), isHeader = true))
            lights.forEach {
                roomDevices.add(SectionDevice(device = it))
            }
        }
        if (sockets.isNotEmpty()) {
            roomDevices.add(SectionDevice(header = getString(R.string.sockets), isHeader = true))
            sockets.forEach {
                roomDevices.add(SectionDevice(device = it))
            }
        }
        if (other.isNotEmpty()) {
            roomDevices.add(SectionDevice(header = getString(R.string.others), isHeader = true))
            other.forEach {
                roomDevices.add(SectionDevice(device = it))
            }
        }
        // The empty view is shown only when no group had any device.
        lifecycleScope.launch(Dispatchers.Main) {
            if (roomDevices.isEmpty()){
                binding.emptyView.clEmpty.visible()
            } else {
                binding.emptyView.clEmpty.gone()
            }
        }

    }

    override fun initView() {
        super.initView()
        binding.headView.title.setText(R.string.devices)
        initToolbar(binding.headView.toolBar)
        binding.emptyView.emptyTip.setText(R.string.no_device_in_gateway)
        binding.headView.done.gone()
        adapter = RoomDeviceAdapter(R.layout.item_head, R.layout.item_device2, roomDevices)
        (binding.rcv.itemAnimator as SimpleItemAnimator).supportsChangeAnimations  = false
        binding.rcv.adapter = adapter
        adapter.setOnItemClickListener { _, view, position ->
            val item = roomDevices[position]
            if (item.isHeader) return@setOnItemClickListener
            val deviceType = DeviceTypeUtils.getDeviceType(item.device)
            when(deviceType) {
                DeviceType.SENSOR,
                DeviceType.CURTAIN,
                DeviceType.MEASURE,
                -> {

                }
                DeviceType.HVAC -> {
                    // For a thermostat, a selected row sends mode 0 and an unselected row sends
                    // mode 4. The cached thermostatSystemMode is set to the same value, but only
                    // if a property is already cached.
                    if (view.isSelected) {
                        MyConfig.messageSend.setProperty(DevicePropertyUtils.setThermostatMode(item.device!!.deviceID, 0),item.device!!.gwId)
                        DevicePropertyManager.getDeviceProperty(item.device!!.deviceID)?.thermostatSystemMode = 0
                    } else {
                        MyConfig.messageSend.setProperty(DevicePropertyUtils.setThermostatMode(item.device!!.deviceID, 4),item.device!!.gwId)
                        DevicePropertyManager.getDeviceProperty(item.device!!.deviceID)?.thermostatSystemMode = 4
                    }
                    adapter.notifyDataSetChanged()

                }
                else -> {
                    item.device?.let {
                        // A selected view sends the off service and an unselected view sends the
                        // on service.
                        if (view.isSelected) {
                            MyConfig.messageSend.setService(
                                DeviceServiceUtils.deviceOffService(it.deviceID),
                                it.gwId
                            )
                        } else {
                            MyConfig.messageSend.setService(
                                DeviceServiceUtils.deviceOnService(it.deviceID),
                                it.gwId
                            )
                        }
                    }


                    val deviceID = item.device?.deviceID ?: ""
                    var deviceProperty = DevicePropertyManager.getDeviceProperty(deviceID)
                    // A property is created and registered when none is cached, so the flip below
                    // always has an object to change. That flip follows the cached onOff value,
                    // not view.isSelected.
                    if (deviceProperty == null) {
                        deviceProperty = DeviceProperty(deviceID)
                        DevicePropertyManager.add(deviceID, deviceProperty)
                    }
                    // toggle the cached on/off state locally
                    if (deviceProperty.onOff == 1){
                        deviceProperty.onOff = 0
                    } else {
                        deviceProperty.onOff = 1
                    }
                    adapter.notifyDataSetChanged()
                }
            }
        }
        adapter.setOnItemLongClickListener { adapter, view, position ->
            val item = roomDevices[position]
            // Returning true consumes the long press even for headers and rows without a device.
            if (item.isHeader) return@setOnItemLongClickListener true
            val device = item.device ?: return@setOnItemLongClickListener true
            val intent = Intent(this, DeviceActivity::class.java)
            intent.putExtra("device", device)
            // DeviceActivity gets the device together with a fromRoom flag set to true.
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
        // Unregistering here stops getEvent from touching the adapter after the activity is gone.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Runs on the main thread whatever thread posted the event, so the list is never rebuilt while
     * the adapter reads it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getEvent(event: DeviceEvent) {
        when(event.msg) {
            "DevicePropertyUpdate", "DeviceOnline", "DeviceOffline", "DeviceUpdate", -> {
                // Only rows whose device ID matches are redrawn. Header rows have no device, so
                // they never match. Each matching row gets its own main-thread notify.
                val deviceId = event.deviceId
                roomDevices.forEachIndexed { index, sectionDevice ->
                    if (sectionDevice.device?.deviceID == deviceId) {
                        lifecycleScope.launch(Dispatchers.Main) {
                            adapter.notifyItemChanged(index)
                        }
                    }
                }

            }
            "DeviceListUpdate", "DeviceRoomChange", "DeviceIn", "DeviceOut", -> {
                LogUtils.print(" device activity ${event.deviceId}")
                // initData rebuilds roomDevices and the empty view in place. setList then hands
                // the adapter the refilled list.
                initData()
                lifecycleScope.launch(Dispatchers.Main) {
                    adapter.setList(roomDevices)
                }
            }
            else -> {}
        }
    }
}
