/*
 * Shows one device of a Zigbee scene and reports the user's choice back through EventBus rather
 * than a fragment result. initCreate must run before initView, because deviceId, read there from
 * the arguments, feeds the icon, the name and both posted events.
 */
package com.lorralix.meribee.rootview.smartview

import android.view.LayoutInflater
import android.view.View
import androidx.navigation.fragment.findNavController
import com.lorralix.meribee.BaseFragment
import com.lorralix.meribee.R
import com.lorralix.meribee.bean.DeviceManager
import com.lorralix.meribee.databinding.FragmentActionBinding
import com.lorralix.meribee.event.SceneDeviceEvent
import com.lorralix.meribee.utils.DeviceNameUtils
import com.lorralix.meribee.utils.DeviceTypeUtils
import com.lorralix.meribee.visible
import org.greenrobot.eventbus.EventBus

/**
 * zigbeeDeviceSet: one device of a Zigbee scene (arg "deviceId"). The scene keeps the device's state as it is when
 * the scene is saved; done posts SceneDeviceEdit, remove posts SceneDeviceDelete, then back to the scene.
 */
class ZigbeeDeviceSetFragment : BaseFragment() {
    lateinit var binding: FragmentActionBinding
    var deviceId = ""

    override fun initRootView(inflater: LayoutInflater): View {
        binding = FragmentActionBinding.inflate(inflater)
        return binding.root
    }

    override fun initCreate() {
        super.initCreate()
        // A missing bundle or key leaves deviceId empty; the screen still opens, and both buttons
        // then post events with the empty id.
        deviceId = arguments?.getString("deviceId", "") ?: ""
    }

    override fun initView() {
        super.initView()
        initToolbar(binding.headView.toolBar)
        binding.headView.title.setText(R.string.edit_scene)
        val device = DeviceManager.getDevice(deviceId)
        // A device that is not found falls back to R.mipmap.unknown. So does any non-sensor
        // device, since getDevicePic only has sensor pictures.
        binding.icon.setImageResource(if (device == null) R.mipmap.unknown else DeviceTypeUtils.getDevicePic(device, true))
        binding.name.text = DeviceNameUtils.getDeviceName(deviceId, requireContext())
        binding.state.setText(R.string.sb_scene_device_tip)
        // "!= true" also covers a missing bundle, so remove shows whenever isAdd is false or
        // absent, i.e. whenever an existing device is being edited.
        if (arguments?.getBoolean("isAdd", false) != true) binding.remove.visible()
        binding.headView.done.setOnClickListener {
            EventBus.getDefault().post(SceneDeviceEvent(msg = "SceneDeviceEdit", deviceId = deviceId))
            findNavController().popBackStack()
        }
        // Same flow as done, differing only in msg; the scene screen tells the two apart by that
        // string.
        binding.remove.setOnClickListener {
            EventBus.getDefault().post(SceneDeviceEvent(msg = "SceneDeviceDelete", deviceId = deviceId))
            findNavController().popBackStack()
        }
    }
}
