/*
 * Holds the picker screens of the smart editors, each a SmartListFragment. The device and room
 * pickers serve two levels with the same destination. At the first level, a row navigates back to
 * that destination with an id argument, and the next instance lists the choices for that id. The
 * scene picker reads the scene being edited from the activity's SmartViewModel so it can leave
 * that scene out. The Zigbee device picker does not navigate forward; it posts the chosen id as an
 * event and goes back.
 */
package com.lorralix.meribee.rootview.smartview

import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.lorralix.meribee.R
import com.lorralix.meribee.adapter.RoomAdapter
import com.lorralix.meribee.adapter.SmartScenesAdapter
import com.lorralix.meribee.bean.DeviceManager
import com.lorralix.meribee.bean.DeviceType
import com.lorralix.meribee.bean.GenericType
import com.lorralix.meribee.bean.GroupManager
import com.lorralix.meribee.bean.SceneManager
import com.lorralix.meribee.bean.mqttsub.Scene
import com.lorralix.meribee.event.SceneDeviceEvent
import com.lorralix.meribee.utils.DeviceNameUtils
import com.lorralix.meribee.utils.DeviceTypeUtils
import org.greenrobot.eventbus.EventBus

/**
 * smartDeviceDest, arg "smart" (0 trigger, 1 condition, 2 action). Without "deviceId" it lists the devices that
 * offer something for that smart kind; with it, that device's choices, each opening the add form.
 */
class SmartDevicesFragment : SmartListFragment() {
    var smart = 0
    var deviceId: String? = null

    override fun initCreate() {
        super.initCreate()
        // Without arguments the picker falls back to trigger (0).
        smart = arguments?.getInt("smart", 0) ?: 0
        deviceId = arguments?.getString("deviceId")
    }

    override fun title(): String =
        deviceId?.let { DeviceNameUtils.getDeviceName(it, requireContext()) } ?: getString(R.string.devices)

    override fun choices(): ArrayList<SmartChoice> {
        // Second level: if the device has disappeared, the list is left empty.
        deviceId?.let { id ->
            val device = DeviceManager.getDevice(id) ?: return ArrayList()
            return SmartOptions.deviceChoices(requireContext(), smart, device)
        }
        val list = ArrayList<SmartChoice>()
        // First level: each device's full choice list is built only to test whether it is empty.
        // For example, a switch under condition (1) yields no rows and is left out. A row reopens
        // smartDeviceDest with the device id.
        DeviceManager.getAllDevices().forEach {
            if (SmartOptions.deviceChoices(requireContext(), smart, it).isNotEmpty()) list.add(
                SmartChoice(
                    DeviceNameUtils.getDeviceName(it.deviceID, requireContext()), DeviceTypeUtils.getDevicePic(it, true),
                    R.id.smartDeviceDest, bundleOf("smart" to smart, "deviceId" to it.deviceID)
                )
            )
        }
        return list
    }
}

/** smartTimersDest: daily or weekly timer, each opening its editor in add mode. */
class SmartTimersFragment : SmartListFragment() {
    override fun title(): String = getString(R.string.timer)

    /**
     * Both timers open their editor in add mode with no other arguments.
     */
    override fun choices(): ArrayList<SmartChoice> = arrayListOf(
        SmartChoice(getString(R.string.daily), R.mipmap.daily, R.id.editDailyDest, bundleOf("isAdd" to true)),
        SmartChoice(getString(R.string.weekly), R.mipmap.weekly, R.id.editWeeklyDest, bundleOf("isAdd" to true))
    )
}

/**
 * smartZoneDest (arg "smart" 2). Without "zoneId" it lists the rooms; with it, the room's group services, each
 * opening ZoneActionSetFragment in add mode.
 */
class SmartZoneFragment : SmartListFragment() {
    /**
     * When null, the screen lists rooms; when set, it lists that room's services.
     */
    var zoneId: String? = null

    override fun initCreate() {
        super.initCreate()
        zoneId = arguments?.getString("zoneId")
    }

    override fun title(): String =
        zoneId?.let { GroupManager.getGroup(it)?.groupName } ?: getString(R.string.rooms)

    /**
     * Only reached through super.showList, which runs only when zoneId is set, so the "" fallback
     * never produces rows.
     */
    override fun choices(): ArrayList<SmartChoice> =
        SmartOptions.groupChoices(requireContext(), zoneId ?: "")

    override fun showList() {
        // At room level, RoomAdapter gets a new ArrayList of all groups in place of SmartChoice
        // rows.
        if (zoneId != null) return super.showList()
        val adapter = RoomAdapter(R.layout.item_smart_room, ArrayList(GroupManager.getAllGroups()))
        rcv.adapter = adapter
        // Tapping a room reopens this destination with zoneId, which shows the service level.
        adapter.setOnItemClickListener { _, _, position ->
            findNavController().navigate(
                R.id.smartZoneDest, bundleOf("smart" to SmartOptions.SMART_ACTION, "zoneId" to adapter.data[position].groupIdentifier)
            )
        }
    }
}

/** smartScenesDest (arg "smart" 2): the other scenes; a tap opens SceneActionSetFragment in add mode. */
class SmartScenesFragment : SmartListFragment() {
    override fun title(): String = getString(R.string.scenes)

    override fun showList() {
        // The ViewModel is scoped to the activity, so this is the same instance the editor uses.
        // The cast requires the host to be SmartActivity.
        val viewModel = ViewModelProvider(activity as SmartActivity, SmartViewModel.ModelFactory(activity as SmartActivity))
            .get(SmartViewModel::class.java)
        // Null when the view model holds no scene; then only scenes whose identifier is null would
        // be dropped.
        val own = viewModel.scene.value?.sceneIdentifier
        // A scene cannot call itself.
        val scenes = ArrayList<Scene>(SceneManager.getAllScenes().filter { it.sceneIdentifier != own })
        val adapter = SmartScenesAdapter(R.layout.item_smart_choose, scenes, -1)
        rcv.adapter = adapter
        // The position indexes the filtered list, which is the same list given to the adapter.
        adapter.setOnItemClickListener { _, _, position ->
            findNavController().navigate(
                R.id.editSceneActionDest, bundleOf("isAdd" to true, "sceneId" to scenes[position].sceneIdentifier)
            )
        }
    }
}

/**
 * zigbeeDevices: devices that a Zigbee scene can hold (lights, sockets, curtains) and that are not in it yet
 * (arg "subDevices"). A tap posts SceneDeviceEvent("SceneDeviceAdd") and goes back.
 */
class ZigbeeDevicesFragment : SmartListFragment() {
    override fun title(): String = getString(R.string.devices)

    override fun choices(): ArrayList<SmartChoice> {
        // Ids of the devices already in the scene; without the argument, no device is excluded.
        val inScene = arguments?.getStringArrayList("subDevices") ?: arrayListOf()
        val list = ArrayList<SmartChoice>()
        DeviceManager.getAllDevices().forEach {
            val type = DeviceTypeUtils.getDeviceType(it)
            // Lights, curtains and every generic device except GreenPower can join a Zigbee scene.
            val fits = type == DeviceType.LIGHT || type == DeviceType.CURTAIN ||
                    (type == DeviceType.GENERIC && DeviceTypeUtils.getGenericType(it) != GenericType.GreenPower)
            // The destId 0 is never navigated to, because onChoice is overridden.
            if (fits && !inScene.contains(it.deviceID)) list.add(
                SmartChoice(
                    DeviceNameUtils.getDeviceName(it.deviceID, requireContext()), DeviceTypeUtils.getDevicePic(it, true),
                    0, bundleOf("deviceId" to it.deviceID)
                )
            )
        }
        return list
    }

    override fun onChoice(choice: SmartChoice) {
        // A row without a deviceId posts "" as the id. The screen then pops back to the previous
        // destination.
        EventBus.getDefault().post(SceneDeviceEvent(msg = "SceneDeviceAdd", deviceId = choice.args.getString("deviceId") ?: ""))
        findNavController().popBackStack()
    }
}
