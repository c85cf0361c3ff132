/*
 * Picks which device to show from the activity-scoped DeviceViewModel, based on the current
 * navigation destination, and draws its header, online label and property text from the
 * DeviceManager, DevicePropertyManager and TslManager caches. The EventBus subscription runs from
 * initCreate to onDestroy, which is longer than the view lives, so the DeviceEvent handler checks
 * view before redrawing. On the switch list destination, initView rebuilds the list from
 * DeviceManager each time. A tap there writes switchDevice before navigating, so the next instance
 * of this fragment reads the chosen endpoint from the shared ViewModel.
 */
package com.lorralix.meribee.rootview.deviceview

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lorralix.meribee.BaseFragment
import com.lorralix.meribee.R
import com.lorralix.meribee.adapter.RoomDeviceAdapter
import com.lorralix.meribee.bean.DeviceManager
import com.lorralix.meribee.bean.DevicePropertyManager
import com.lorralix.meribee.bean.SectionDevice
import com.lorralix.meribee.bean.TslManager
import com.lorralix.meribee.bean.mqttsub.Device
import com.lorralix.meribee.databinding.ToolbarBinding
import com.lorralix.meribee.event.DeviceEvent
import com.lorralix.meribee.gone
import com.lorralix.meribee.utils.DeviceNameUtils
import com.lorralix.meribee.utils.DeviceTypeUtils
import com.lorralix.meribee.visible
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Serves every destination of nav_device. It shows the device of DeviceViewModel (the switch
 * endpoint on switchFragment): name, online state and the cached properties. On switchListFragment
 * it lists the device's switch endpoints; a tap opens switchFragment for that endpoint.
 */
class DeviceFragment : BaseFragment() {
    /**
     * Scoped to the activity rather than the fragment, so every destination of the graph sees the
     * same device and the switchDevice chosen on the list.
     */
    lateinit var viewModel: DeviceViewModel
    lateinit var root: View
    /**
     * Backs the switch list adapter; the click listener's position indexes into this list, which
     * initView clears and refills.
     */
    private val switches = ArrayList<SectionDevice>()

    override fun initCreate() {
        super.initCreate()
        viewModel = ViewModelProvider(requireActivity())[DeviceViewModel::class.java]
        EventBus.getDefault().register(this)
    }

    override fun initRootView(inflater: LayoutInflater): View {
        root = inflater.inflate(R.layout.fragment_device, null, false)
        return root
    }

    private fun isSwitchList() = findNavController().currentDestination?.id == R.id.switchListFragment

    // switchFragment shows the chosen endpoint; every other destination the device itself. The
    // cached entry is preferred, because it carries the current online state.
    private fun shownDevice(): Device? {
        val device = if (findNavController().currentDestination?.id == R.id.switchFragment) {
            viewModel.switchDevice.value ?: viewModel.device.value
        } else {
            viewModel.device.value
        }
        // The cached entry is looked up by id; when the lookup returns null, the ViewModel's own
        // copy is shown instead.
        return DeviceManager.getDevice(device?.deviceID) ?: device
    }

    override fun initView() {
        super.initView()
        val head = ToolbarBinding.bind(root.findViewById(R.id.headView))
        initToolbar(head.toolBar)
        head.done.gone()
        val rcv = root.findViewById<RecyclerView>(R.id.switchRcv)
        if (isSwitchList()) {
            switches.clear()
            // Lists the endpoints of viewModel.device, the parent device, because on the list
            // destination switchDevice is not yet chosen.
            DeviceManager.getSwitchDevices(viewModel.device.value?.deviceID).forEach {
                switches.add(SectionDevice(device = it))
            }
            val adapter = RoomDeviceAdapter(R.layout.item_head, R.layout.item_device2, switches)
            rcv.adapter = adapter
            rcv.visible()
            adapter.setOnItemClickListener { _, _, position ->
                viewModel.switchDevice.value = switches[position].device
                findNavController().navigate(R.id.switchFragment)
            }
        } else {
            rcv.gone()
        }
        // Runs on every destination, the list included, so the header above the list is filled
        // too.
        showDevice()
    }

    private fun showDevice() {
        val device = shownDevice()
        val name = DeviceNameUtils.getDeviceName(device?.deviceID, requireContext())
        // The toolbar is bound again here instead of being kept from initView, so that showDevice
        // can also run from the event handler.
        ToolbarBinding.bind(root.findViewById(R.id.headView)).title.text = name
        root.findViewById<TextView>(R.id.deviceName).text = name
        root.findViewById<ImageView>(R.id.deviceIcon)
            .setImageResource(DeviceTypeUtils.getDevicePic(device, true))
        root.findViewById<TextView>(R.id.deviceState)
            .setText(if (device?.online == "1") R.string.device_online else R.string.device_offline)
        root.findViewById<TextView>(R.id.properties).text = propertiesText(device)
    }

    // One "Key: value" line per cached property; with a TSL only the properties it declares, since
    // the cache holds a field for every known key.
    private fun propertiesText(device: Device?): String {
        val id = device?.deviceID ?: ""
        // Without a cached property object the text is left empty.
        val property = DevicePropertyManager.getDeviceProperty(id) ?: return ""
        // Null when no TSL is cached; the filter below then lets every key through instead of
        // hiding everything.
        val declared = TslManager.getTsl(id)?.properties?.map { it.identifier }
        // Serialized to a JSON tree so the fields can be walked by their JSON names; values print
        // in JSON form, so string values keep their quotes.
        val json = Gson().toJsonTree(property) as JsonObject
        // Example: declared ["OnOff"] and a tree {deviceId, OnOff: 1, CurrentLevel: 50} give the
        // single line "OnOff: 1".
        return json.entrySet().filter { it.key != "deviceId" && (declared == null || it.key in declared) }
            .joinToString("\n") { "${it.key}: ${it.value}" }
    }

    override fun onNavigationOnClick(view: View) {
        // popBackStack returns false when there is nothing left to pop, as on the start
        // destination, so the activity is finished instead.
        if (!findNavController().popBackStack()) {
            activity?.finish()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getDeviceEvent(event: DeviceEvent) {
        // view is null between onDestroyView and onDestroy while the subscription is still active;
        // events for any other device id are ignored.
        if (view != null && event.deviceId == shownDevice()?.deviceID) {
            showDevice()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register in initCreate; without it EventBus would keep calling a
        // destroyed fragment.
        EventBus.getDefault().unregister(this)
    }
}
