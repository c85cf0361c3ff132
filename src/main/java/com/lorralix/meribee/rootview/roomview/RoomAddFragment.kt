/*
 * Lets the user create a new room or edit an existing one: set its name and background image, then
 * move lights, sockets and HVAC devices between the room's list and the list of other devices
 * before sending the result as a group. initData reads the mode from RoomViewModel and fills
 * group, roomId, deviceIn and deviceOut. initView uses these to fill the views and build the two
 * adapters, which onEnterAnimationEnd then attaches. Saving and deleting each keep the id returned
 * by the send call, post a delayed timeout to the main-looper handler and show a progress dialog.
 * getGroupEvent matches the EventBus response by that id, cancels the timeout and shows the
 * outcome.
 */
package com.lorralix.meribee.rootview.roomview

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.lorralix.commonpart.dialogFragments.ChooseDialog
import com.lorralix.commonpart.dialogFragments.DialogClickListener
import com.lorralix.meribee.BaseFragment
import com.lorralix.meribee.R
import com.lorralix.meribee.adapter.RoomAddDeviceAdapter
import com.lorralix.meribee.bean.DeviceManager
import com.lorralix.meribee.bean.DeviceType
import com.lorralix.meribee.bean.GenericType
import com.lorralix.meribee.bean.GroupManager
import com.lorralix.meribee.bean.MyConfig
import com.lorralix.meribee.bean.mqttpub.GroupCreate
import com.lorralix.meribee.bean.mqttsub.Device
import com.lorralix.meribee.bean.mqttsub.GroupCreateResponse
import com.lorralix.meribee.databinding.FragmentRoomAddBinding
import com.lorralix.meribee.dialogs.ExcuteDialog
import com.lorralix.meribee.dialogs.SavedDialog
import com.lorralix.meribee.dialogs.UnfinishedDialog
import com.lorralix.meribee.event.DeviceEvent
import com.lorralix.meribee.event.RoomEvent
import com.lorralix.meribee.gone
import com.lorralix.meribee.invisible
import com.lorralix.meribee.utils.DeviceTypeUtils
import com.lorralix.meribee.utils.ToastUtil
import com.lorralix.meribee.visible
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.util.UUID

@Deprecated("")
class RoomAddFragment : BaseFragment(), TextWatcher {
    lateinit var binding: FragmentRoomAddBinding
    lateinit var viewModel: RoomViewModel

    /**
     * Set once in initData from the view model. True means a new room is being created, and it
     * decides the titles, the delete button and how the screen closes.
     */
    private var isAdd = false
    /**
     * Read only by doDeviceSuccess: true takes the device at currentPosition from deviceIn, false
     * takes it from deviceOut.
     */
    var isRoomDevice = false
    /**
     * The edited group's identifier, or the fresh UUID in add mode. It is used for deleting, for
     * the background screen and in posted RoomEvents.
     */
    private var roomId: String = ""
    /**
     * Working copy that doAddDone fills with name and image and then sends. It is null only in
     * edit mode, when GroupManager has no group for roomId.
     */
    private var group: GroupCreate? = null
    /**
     * Devices that will be in the room (inAdapter) and devices offered for adding (outAdapter). A
     * device is in at most one list, because every move removes it from one list before adding it
     * to the other.
     */
    val deviceIn = ArrayList<Device>()
    val deviceOut = ArrayList<Device>()

    lateinit var inAdapter: RoomAddDeviceAdapter
    lateinit var outAdapter: RoomAddDeviceAdapter

    var savedDialog: SavedDialog? = null
    var unfinishedDialog: UnfinishedDialog? = null
    /**
     * What codes for the main-looper handler. Timeouts are posted with a delay and removed when
     * the matching response arrives.
     */
    private val TIMEOUT = 0x101
    private val DISMISS_PROGRESS = 0x102
    private val DELETE_TIMEOUT = 0x103
    private val DELETE_FAIL = 0x104
    private val Device_Timeout = 0x105
    private val create_group_Timeout = 0x106
    /**
     * Runs on the main thread and returns true so that each message counts as handled. TIMEOUT and
     * DELETE_TIMEOUT both end the progress with a gateway timeout toast.
     */
    val handler = Handler(Looper.getMainLooper()) {
        when (it.what) {
            TIMEOUT -> {
                dismissProgress()
                ToastUtil.showToast(R.string.gw_timeout)
            }
            create_group_Timeout -> {
                dismissProgress()
                doAddFail()
            }
            DISMISS_PROGRESS -> dismissProgress()
            DELETE_TIMEOUT -> {
                dismissProgress()
                ToastUtil.showToast(R.string.gw_timeout)
            }
            DELETE_FAIL -> {
            }
            Device_Timeout -> {
                dismissProgress()
                ToastUtil.showToast(R.string.gw_timeout)
                doDeviceFail()
            }
        }
        true
    }

    var currentDevice: Device? = null
    var currentDeviceMsgId: String = ""
    var currentPosition = -1

    var deviceLastRoomID = ""//上一个房间的ID

    override fun initRootView(inflater: LayoutInflater): View {
        binding = FragmentRoomAddBinding.inflate(inflater)
        return binding.root
    }
    private var roomBgIndex = 0
    var deleteRoomDeviceIds:ArrayList<String> = ArrayList<String>()
    /**
     * Handles the result of RoomBgActivity. The returned index replaces roomBgIndex, or 0 if the
     * extra is missing, and the image id is room_01 plus that index, so index 3 gives room_01 + 3.
     * A canceled result leaves the image unchanged.
     */
    val launcherBg =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                data?.let {
                    roomBgIndex = it.getIntExtra("index", 0)
                    binding.roomBg.setImageResource(R.mipmap.room_01 + roomBgIndex)
                }
            }
        }

    /**
     * Writes a newName extra from a result into the name field, which runs afterTextChanged just
     * as typing does.
     */
    private val launcher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.getStringExtra("newName")?.let {
                    binding.roomName.setText(it)
                }
            }
        }

    var msgId = ""

    /**
     * Must run before initView, which reads isAdd, group and the device lists built here. The
     * EventBus registration made here is undone in onDestroy.
     */
    override fun initData() {
        super.initData()
        initProgressBar()

        progressbarDialog?.let {
            it.setCancelable(false)
            it.setCanceledOnTouchOutside(false)
        }
        EventBus.getDefault().register(this)
        // The view model is scoped to RoomActivity, so the cast fails under any other host
        // activity.
        viewModel = ViewModelProvider(activity as RoomActivity).get(RoomViewModel::class.java)
        viewModel.let {
            isAdd = it.isAdd().value == true
        }
        if (isAdd) {
            // A new room gets a random UUID, no devices and a config with image default:0 and the
            // time in whole seconds; for example, 5500 ms gives "5".
            val groupuuid = UUID.randomUUID().toString()
            val subDevices = java.util.ArrayList<String>()
            val timestamp = (System.currentTimeMillis() / 1000).toString()


            val config = GroupCreate.Config("", "default:0", timestamp)
            val newGroup = GroupCreate("", groupuuid, "", subDevices, config = config)
            group = newGroup
            roomId = newGroup.groupIdentifier
            val list = mutableListOf<Device>()
            list.addAll(DeviceManager.getAllDevices())
            // Only lights, HVAC devices and generic devices of type SOCKET are offered. Every
            // other device is left out of both lists.
            for (device in list) {
                var deviceType = DeviceTypeUtils.getDeviceType(device)
                when (deviceType) {
                    DeviceType.LIGHT -> deviceOut.add(device)
                    DeviceType.GENERIC -> {
                        if (DeviceTypeUtils.getGenericType(device) === GenericType.SOCKET) {
                            deviceOut.add(device)
                        }
                    }
                    DeviceType.HVAC -> deviceOut.add(device)
                    else -> {}
                }
            }
        } else {
            // The edited room is a copy of the cached one, so an edit that is not saved leaves the
            // cache as it is; its devices start in the room's list.
            roomId = viewModel.groupId.value.toString()
            group = GroupManager.getGroup(roomId)?.let {
                GroupCreate("", roomId, it.groupName ?: "", ArrayList(it.subDevices ?: arrayListOf()), it.config?.copy())
            }
            val list = mutableListOf<Device>()
            list.addAll(DeviceManager.getAllDevices())
            // A device whose id is among the group's sub-devices goes in whatever its type. The
            // rest are filtered by the same types as in add mode.
            var groupLightsList : MutableList<String> = group?.subDevices ?: mutableListOf<String>()
            for (device in list) {
                if (groupLightsList.contains(device.deviceID)){
                    deviceIn.add(device)
                }else{
                    val deviceType: DeviceType = DeviceTypeUtils.getDeviceType(device)
                    when (deviceType) {
                        DeviceType.LIGHT -> deviceOut.add(device)
                        DeviceType.GENERIC -> {
                            if (DeviceTypeUtils.getGenericType(device) === GenericType.SOCKET) {
                                deviceOut.add(device)
                            }
                        }
                        DeviceType.HVAC -> deviceOut.add(device)
                        else -> {}
                    }
                }
            }
        }
    }

    /**
     * Attaches the adapters that initView built. initView must run first, or the lateinit adapters
     * throw.
     */
    override fun onEnterAnimationEnd() {
        super.onEnterAnimationEnd()
        binding.inRcv.adapter = inAdapter
        binding.outRcv.adapter = outAdapter
    }

    override fun initView() {
        super.initView()
        initToolbar(binding.headView.toolBar)
        // In add mode, Save stays disabled until afterTextChanged sees a non-blank name, and there
        // is no room to delete.
        if (isAdd) {
            binding.headView.title.setText(R.string.add_room)
            binding.headView.done.setText(R.string.save)
            binding.headView.done.isEnabled = false
            binding.deleteRoom.gone()
        } else {
            binding.headView.title.setText(R.string.edit_room)
            binding.headView.done.setText(R.string.save)
            binding.deleteRoom.setOnClickListener { doDeleteRoom() }
        }
        binding.roomName.addTextChangedListener(this)
        // Shows the name and image of the group set in initData.
        if (group != null && group!!.config != null) {
            binding.roomName.setText(group!!.config?.name)
            val config = group!!.config
            if (config != null) {
                if (config.img == null || config.img!!.isEmpty()) {
                    binding.roomBg.setImageResource(R.mipmap.room_01)
                } else {
                    // An image value of the form default:N selects background N; for example,
                    // default:2 sets roomBgIndex to 2. Any other prefix leaves the view's image
                    // unchanged.
                    val imgs = config.img?.split(":")
                    if (imgs != null && imgs[0] == "default") {
                        roomBgIndex = imgs[1].toInt()
                        binding.roomBg.setImageResource(R.mipmap.room_01 + roomBgIndex)
                    }
                }
            }
        }
        binding.clear.setOnClickListener { binding.roomName.setText("") }
        binding.headView.done.setOnClickListener { doDone() }
        binding.roomBg.setOnClickListener { doBg() }

        outDeviceHeadStatus()

        // Tapping an item's deviceHandel moves it across. The lists are changed first, then the
        // source adapter removes the tapped position, the target adapter inserts at the new last
        // index, and the header is updated.
        inAdapter =
            RoomAddDeviceAdapter(R.layout.item_room_set_device, deviceIn as MutableList<Device?>)
        inAdapter.addChildClickViewIds(R.id.deviceHandel)
        inAdapter.setOnItemChildClickListener { adapter, view, position ->
            val device = deviceIn[position]
            deviceIn.remove(device)
            deviceOut.add(device)
            inAdapter.notifyItemRemoved(position)
            outAdapter.notifyItemInserted(deviceOut.size - 1)
            outDeviceHeadStatus()

        }
        outAdapter =
            RoomAddDeviceAdapter(R.layout.item_room_set_device, deviceOut as MutableList<Device?>, false)
        outAdapter.addChildClickViewIds(R.id.deviceHandel)
        outAdapter.setOnItemChildClickListener { adapter, view, position ->
            val device = deviceOut[position]
            deviceOut.remove(device)
            deviceIn.add(device)
            inAdapter.notifyItemInserted(deviceIn.size - 1)
            outAdapter.notifyItemRemoved(position)
            outDeviceHeadStatus()
        }
    }

    private fun doDeleteRoom() {
        val chooseDialog = ChooseDialog(
            getString(R.string.remove_room_tip),
            getString(R.string.remove), getString(R.string.cancel)
        )
        chooseDialog.setListener(object : DialogClickListener() {
            override fun onOkClick() {
                // The delete response cancels the 8 second timeout.
                handler.sendEmptyMessageDelayed(DELETE_TIMEOUT, 8000)
                showProgress()
                super.onOkClick()
                // The returned id is kept so that getGroupEvent can tell the delete response apart
                // from other responses.
                deleteGroupMsgId = MyConfig.messageSend.deleteGroup(roomId, group?.config!!)
            }
        })
        chooseDialog.setOkBtnTextColor(resources.getColor(R.color.deleteColor, null))
        chooseDialog.show(parentFragmentManager, "")
    }
    /**
     * Ids of the last delete and save requests, which getGroupEvent compares with each response's
     * id.
     */
    var deleteGroupMsgId = ""
    var addGroupMsgId = ""
    /**
     * Shows the other-devices header only while deviceOut has entries. It is called after every
     * move.
     */
    fun outDeviceHeadStatus() {
        if (deviceOut.size > 0) {
            binding.outDevice.visible()
        } else {
            binding.outDevice.gone()
        }
    }

    /**
     * 点击更换背景图标
     */
    private fun doBg() {
        // Sends the current index, room id and mode to RoomBgActivity. launcherBg handles what
        // comes back.
        val intent = Intent(activity, RoomBgActivity::class.java)
        intent.putExtra("index", roomBgIndex)
        intent.putExtra("roomId", roomId)
        intent.putExtra("isAdd", isAdd)
        launcherBg.launch(intent)
    }

    /**
     * 点击完成按钮,保存房间
     */
    private fun doDone() {

        // A blank name saves nothing. A longer name is cut to its first 20 characters and trimmed
        // again, so "Living room upstairs west" (25 characters) becomes "Living room upstairs".
        var tempName = binding.roomName.text.toString().trim()
        if (tempName.isEmpty()) {
            return
        } else if (tempName.length > 20) {
            tempName = tempName.substring(0, 20).trim()
        }

        doAddDone(tempName)

    }

    /**
     * 添加房间
     */
    private fun doAddDone(newName: String) {
        // The save response cancels the 8 second timeout.
        handler.sendEmptyMessageDelayed(TIMEOUT, 8000)
        showProgress()
        // If group is null, nothing is sent, and only the timeout ends the progress 8 seconds
        // later.
        if (group != null) {
            group!!.config?.img = "default:$roomBgIndex"
            group!!.config?.name = newName
            group!!.groupName = newName
            // The device list is rebuilt from deviceIn in its current order, so devices moved out
            // are dropped from the group.
            val list = ArrayList<String>()
            for (device: Device in deviceIn) {
                list.add(device.deviceID)
            }

            addGroupMsgId = MyConfig.messageSend.addGroup(group!!.groupIdentifier,group!!.groupName, list, group!!.config!!)
        }
    }

    /**
     * Add mode closes the activity; edit mode uses the activity's back handling.
     */
    override fun onNavigationOnClick(view: View) {
        if (isAdd) {
            activity?.finish()
        } else {
            activity?.onBackPressed()
        }
    }

    /**
     * Receives every GroupCreateResponse on the default bus and ignores those whose id matches
     * neither stored request. Under EventBus's default thread mode it runs on the posting thread,
     * so the progress is closed through the handler and dialogs and toasts run in a Main
     * coroutine.
     */
    @Subscribe
    fun getGroupEvent(event: GroupCreateResponse) {

        if (event.id == deleteGroupMsgId) {
            handler.removeMessages(DELETE_TIMEOUT)
            if (event.code == 200) {
                handler.sendEmptyMessage(DISMISS_PROGRESS)
                // After a successful delete, the room is removed from GroupManager and a
                // RoomDelete RoomEvent is posted; this screen does not navigate at this point.
                GroupManager.remove(roomId)
                EventBus.getDefault().post(RoomEvent(roomId,"RoomDelete"))
                return
            }
            handler.sendEmptyMessage(DISMISS_PROGRESS)
            lifecycleScope.launch(Dispatchers.Main) {
                ToastUtil.showToast(R.string.error)
            }
            return
        }
        if (event.id == addGroupMsgId) {
            handler.removeMessages(TIMEOUT)
            handler.sendEmptyMessage(DISMISS_PROGRESS)
            if (event.code == 200) {
                // The save counts as complete only when as many devices succeeded as deviceIn
                // holds, such as 3 of 3. With 2 of 3, SavedDialog shows errorList and waits for
                // Done.
                if (event.succList.size == deviceIn.size) {
                    lifecycleScope.launch(Dispatchers.Main) {
                        ExcuteDialog(
                            context,
                            getString(R.string.saved), R.mipmap.compelet

                        ).show()
                        // The saved dialog stays up for one second before the screen closes. The
                        // coroutine belongs to lifecycleScope, so it is canceled if the fragment
                        // is destroyed first.
                        kotlinx.coroutines.delay(1000)
                        if (isAdd){
                            activity?.finish()
                        }else{
                            findNavController().navigateUp()
                        }
                    }

                } else {
                    lifecycleScope.launch(Dispatchers.Main) {
                        // The dialog is built once, with the first partial response's errorList,
                        // and reused on later calls.
                        if (savedDialog == null) {
                            savedDialog = SavedDialog(context, event.errorList)
                        }
                        if (savedDialog != null && !savedDialog!!.isShowing) {
                            savedDialog!!.show()
                        }
                        savedDialog?.setListener(SavedListener(this@RoomAddFragment))
                    }

                }
                return
            }
            // Any code other than 200 on a save shows the unfinished dialog.
            lifecycleScope.launch(Dispatchers.Main) {
                doAddFail()
            }
            return
        }
    }

    /**
     * Keeps the fragment so that tapping Done can close the activity when adding or navigate up
     * when editing.
     */
    private class SavedListener(private val fragment: RoomAddFragment) :
        SavedDialog.SavedDialogListener {
        override fun onDoneClick() {
            if (fragment.isAdd) {
                fragment.activity?.finish()
            } else {
                fragment.findNavController().navigateUp()
            }
        }
    }

    /**
     * 添加组失败
     */
    private fun doAddFail() {
        // The dialog is created once, show is skipped while it is visible, and the listener is set
        // again on each call.
        if (unfinishedDialog == null) {
            unfinishedDialog = UnfinishedDialog(context)
        }
        if (unfinishedDialog != null && !unfinishedDialog!!.isShowing) {
            unfinishedDialog!!.show()
        }
        unfinishedDialog?.setListener(object : UnfinishedDialog.SavedDialogListener() {
            override fun onDoneClick() {
                if (isAdd) {
                    activity?.finish()
                } else {
                    findNavController().navigateUp()
                }
            }
        })
    }

    /**
     * 添加设备失败
     */
    private fun doDeviceFail() {
    }

    /**
     * 添加或移除设备成功
     */
    private fun doDeviceSuccess() {
        // Moves the device at currentPosition out of the room when isRoomDevice is true and into
        // it otherwise, updating the adapters as the item taps do. It then posts a
        // RoomDeviceUpdate RoomEvent and a DeviceRoomChange DeviceEvent with the device id.
        val deviceID: String
        if (isRoomDevice) {
            deviceID = deviceIn[currentPosition].deviceID
            val device = deviceIn[currentPosition]
            deviceIn.remove(device)
            deviceOut.add(device)
            inAdapter.notifyItemRemoved(currentPosition)
            outAdapter.notifyItemInserted(deviceOut.size - 1)
            outDeviceHeadStatus()
        } else {
            deviceID = deviceOut[currentPosition].deviceID
            val device = deviceOut.get(currentPosition)
            deviceOut.remove(device)
            deviceIn.add(device)
            inAdapter.notifyItemInserted(deviceIn.size - 1)
            outAdapter.notifyItemRemoved(currentPosition)
            outDeviceHeadStatus()
        }
        EventBus.getDefault().post(RoomEvent(roomId, "RoomDeviceUpdate"))
        EventBus.getDefault().post(DeviceEvent(deviceID,null,null,null,"DeviceRoomChange"))


    }

    /**
     * Unregistering stops responses from reaching the destroyed fragment. Clearing the handler
     * stops pending timeouts from firing, and an open SavedDialog is dismissed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (isAdd) {
            binding.roomName.removeTextChangedListener(this)
        }
        EventBus.getDefault().unregister(this)
        handler.removeCallbacksAndMessages(null)
        if (savedDialog != null && savedDialog!!.isShowing) {
            savedDialog!!.dismiss()
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    /**
     * A name starting with a space is cleared, and setText runs this method again with empty text,
     * which disables Save and hides the clear button. Otherwise Save is enabled only for a name
     * with a non-blank character, and the clear button shows whenever the text is not empty.
     */
    override fun afterTextChanged(s: Editable?) {
        s?.run {
            if (s.startsWith(" ")) {
                binding.roomName.setText("")
                return
            }
            binding.headView.done.isEnabled = trim().isNotEmpty()
            if (s.isEmpty()) {
                binding.clear.invisible()
            } else {
                binding.clear.visible()
            }
        }
    }
}
