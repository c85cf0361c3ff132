/*
 * Reads the room id once from the activity's RoomViewModel, sorts the room's cached devices into
 * header and device rows, and hands them to RoomDeviceAdapter. A group change or a membership
 * change rebuilds the rows from GroupManager and DeviceManager. Property, online and device
 * updates only rebind the existing rows. The EventBus subscription lasts from initCreate to
 * onDestroy, longer than the view, so the handlers that touch the view check it first.
 */
package com.lorralix.meribee.rootview.roomview

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.lorralix.meribee.BaseFragment
import com.lorralix.meribee.R
import com.lorralix.meribee.adapter.RoomDeviceAdapter
import com.lorralix.meribee.bean.DeviceManager
import com.lorralix.meribee.bean.DeviceType
import com.lorralix.meribee.bean.GroupManager
import com.lorralix.meribee.bean.MyConfig
import com.lorralix.meribee.bean.SectionDevice
import com.lorralix.meribee.bean.mqttsub.Device
import com.lorralix.meribee.databinding.FragmentRoomDevicesBinding
import com.lorralix.meribee.event.DeviceEvent
import com.lorralix.meribee.event.GroupEvent
import com.lorralix.meribee.event.RoomEvent
import com.lorralix.meribee.gone
import com.lorralix.meribee.rootview.deviceview.DeviceActivity
import com.lorralix.meribee.utils.DeviceTypeUtils
import com.lorralix.meribee.visible
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * A room's devices, in sections by type. The toolbar's done entry opens the room editor
 * (roomEditDest), which comes back here with navigateUp.
 */
class RoomDevicesFragment : BaseFragment() {
    lateinit var binding: FragmentRoomDevicesBinding
    lateinit var viewModel: RoomViewModel
    lateinit var adapter: RoomDeviceAdapter
    val roomDevices = ArrayList<SectionDevice>()
    /**
     * Fixed for the fragment's life: set once from viewModel.groupId, empty if that is null.
     */
    private var roomId = ""

    override fun initCreate() {
        super.initCreate()
        viewModel = ViewModelProvider(activity as RoomActivity)[RoomViewModel::class.java]
        roomId = viewModel.groupId.value ?: ""
        EventBus.getDefault().register(this)
    }

    override fun initRootView(inflater: LayoutInflater): View {
        binding = FragmentRoomDevicesBinding.inflate(inflater)
        return binding.root
    }

    override fun initData() {
        super.initData()
        // Keyed by string resource id; the map's own order is not used, since the loop below walks
        // a fixed title order.
        val sections = linkedMapOf<Int, ArrayList<Device>>()
        GroupManager.getGroup(roomId)?.subDevices?.forEach { id ->
            val device = DeviceManager.getDevice(id) ?: return@forEach
            val title = when (DeviceTypeUtils.getDeviceType(device)) {
                DeviceType.LIGHT -> R.string.lights
                // Every type other than LIGHT and GENERIC lands under others.
                DeviceType.GENERIC -> R.string.sockets
                else -> R.string.others
            }
            sections.getOrPut(title) { arrayListOf() }.add(device)
        }
        // Cleared first because refresh calls initData again on the same list.
        roomDevices.clear()
        // Sections keep the order lights, sockets, others, whatever order the room lists them in.
        listOf(R.string.lights, R.string.sockets, R.string.others).forEach { title ->
            val devices = sections[title] ?: return@forEach
            // A header is added only for a section with devices. Example: room [socket A, light B,
            // socket C] gives lights header, B, sockets header, A, C. An empty room gives no rows,
            // so the empty view shows.
            roomDevices.add(SectionDevice(header = getString(title), isHeader = true))
            devices.forEach { roomDevices.add(SectionDevice(device = it)) }
        }
    }

    override fun initView() {
        super.initView()
        initToolbar(binding.headView.toolBar)
        binding.headView.title.text = GroupManager.getGroup(roomId)?.groupName ?: ""
        binding.headView.done.setText(R.string.room_edit)
        binding.headView.done.setOnClickListener {
            findNavController().navigate(R.id.roomEditDest)
        }
        binding.emptyView.emptyTip.setText(R.string.no_device_in_room)
        adapter = RoomDeviceAdapter(R.layout.item_head, R.layout.item_device2, roomDevices)
        binding.rcv.adapter = adapter
        adapter.setOnItemClickListener { _, _, position ->
            val device = roomDevices[position].device ?: return@setOnItemClickListener
            val intent = Intent(activity, DeviceActivity::class.java)
            intent.putExtra("device", device)
            intent.putExtra("fromRoom", true)
            startActivity(intent)
        }
        showEmpty()
    }

    private fun showEmpty() {
        if (roomDevices.isEmpty()) binding.emptyView.clEmpty.visible() else binding.emptyView.clEmpty.gone()
    }

    override fun onNavigationOnClick(view: View) {
        // Finishes instead of popping, since in edit mode RoomActivity starts the graph here.
        activity?.finish()
    }

    /**
     * The gateway request's reply is not handled here; a GroupEvent that arrives afterwards
     * rebuilds the list through getGroupEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getRoomEvent(event: RoomEvent) {
        // The editor caches the new name and background only; the room's devices are asked of the gateway.
        if (event.roomId == roomId && event.msg == "RoomUpdate") MyConfig.messageSend.getAllGroup()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getGroupEvent(event: GroupEvent) {
        // Any group event rebuilds the list, not only one for this room, and refresh re-reads the
        // title in case the name changed.
        if (view != null) refresh()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getDeviceEvent(event: DeviceEvent) {
        if (view == null) return
        // Messages not listed in either branch are ignored.
        when (event.msg) {
            "DevicePropertyUpdate", "DeviceOnline", "DeviceOffline", "DeviceUpdate" -> adapter.notifyDataSetChanged()
            "DeviceListUpdate", "DeviceIn", "DeviceOut" -> refresh()
        }
    }

    private fun refresh() {
        // Rebuilds roomDevices from the caches before the adapter is given the list and the empty
        // view is re-evaluated.
        initData()
        binding.headView.title.text = GroupManager.getGroup(roomId)?.groupName ?: ""
        adapter.setList(roomDevices)
        showEmpty()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register in initCreate so events stop reaching a destroyed fragment.
        EventBus.getDefault().unregister(this)
    }
}
