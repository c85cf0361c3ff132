/*
 * Lets the user create a room or edit an existing one. The user picks a name, a background image
 * and which lights, HVAC units, curtains and sockets belong to the room, and the change is sent
 * through MyConfig.getMessageSend(). initData reads the add/edit flag and room id from the
 * activity's RoomViewModel, splits devices into deviceIn and deviceOut, and flattens them into the
 * sectioned data list; initView then builds the header, footer and adapter over that list, so
 * initData must run first. Saving or deleting stores the returned message id, arms an 8 second
 * timeout on the main-looper handler and shows progress. getGroupEvent matches the EventBus reply
 * by id, cancels the timeout, updates GroupManager and leaves the screen.
 */
package com.lorralix.meribee.rootview.roomview

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController

import com.makeramen.roundedimageview.RoundedImageView
import com.lorralix.commonpart.dialogFragments.ChooseDialog
import com.lorralix.commonpart.dialogFragments.DialogClickListener
import com.lorralix.meribee.BaseFragment
import com.lorralix.meribee.R
import com.lorralix.meribee.adapter.RoomDeviceAddAdapter
import com.lorralix.meribee.bean.DeviceManager
import com.lorralix.meribee.bean.DeviceType
import com.lorralix.meribee.bean.GenericType
import com.lorralix.meribee.bean.GroupManager
import com.lorralix.meribee.bean.MyConfig
import com.lorralix.meribee.bean.SectionDevice
import com.lorralix.meribee.bean.mqttpub.GroupCreate
import com.lorralix.meribee.bean.mqttsub.Device
import com.lorralix.meribee.bean.mqttsub.GroupCreateResponse
import com.lorralix.meribee.databinding.FragmentRoomAdd2Binding
import com.lorralix.meribee.dialogs.ExcuteDialog
import com.lorralix.meribee.dialogs.SavedDialog
import com.lorralix.meribee.dialogs.UnfinishedDialog
import com.lorralix.meribee.event.RoomEvent
import com.lorralix.meribee.invisible
import com.lorralix.meribee.visible
import com.lorralix.meribee.utils.DeviceTypeUtils
import com.lorralix.meribee.utils.ToastUtil

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements TextWatcher itself so the room-name field can drive the Save button; the fragment
 * stays registered on the default EventBus from initData until onDestroy.
 */
class RoomAddFragmentNew : BaseFragment(), TextWatcher {
    lateinit var binding: FragmentRoomAdd2Binding
    lateinit var viewModel: RoomViewModel
    /**
     * True means a new room with a freshly generated id; false means editing the room whose id
     * comes from the view model.
     */
    private var isAdd: Boolean = false
    /**
     * Working copy of the room that is sent on save; its name and config reach GroupManager only
     * after a 200 save reply.
     */
    private var group: GroupCreate? = null
    /**
     * Equals group.groupIdentifier in both modes and is the key for every GroupManager lookup and
     * RoomEvent.
     */
    private var roomId = ""
    var currentDevice: Device? = null
    var isRoomDevice = false
    val deviceIn = ArrayList<Device>() //房间内的设备
    val deviceOut = ArrayList<Device>()//房间外的设备
    /**
     * Flat list shown by the adapter: headIn, then one selected entry per deviceIn device, then
     * headOut, then one unselected entry per deviceOut device; the click handler keeps this order
     * and both header sizes in step with the two lists.
     */
    val data = ArrayList<SectionDevice>()
    /**
     * Header objects are reused, so setting size and notifying the header row is enough to refresh
     * the count it shows.
     */
    val headIn = SectionDevice(isHeader = true)
    val headOut = SectionDevice(isHeader = true)
    var savedDialog: SavedDialog? = null

    /**
     * These are the `what` codes the handler switches on; TIMEOUT is armed by doAddDone and
     * DELETE_TIMEOUT by doDeleteRoom, and each is removed when the matching reply arrives.
     */
    private val TIMEOUT = 0x101
    private val DISMISS_PROGRESS = 0x102
    private val DELETE_TIMEOUT = 0x103
    private val DELETE_FAIL = 0x104
    private val Device_Timeout = 0x105

    private val create_group_Timeout = 0x106
    /**
     * Runs on the main looper so its branches may touch dialogs and views; every branch returns
     * true to mark the message handled, and onDestroy drops all pending messages.
     */
    val handler = Handler(Looper.getMainLooper()) { message: Message ->
        if (message.what == TIMEOUT) {
            dismissProgress()
            ToastUtil.showToast(R.string.gw_timeout)
        } else if (message.what == create_group_Timeout) {
            // This timeout leads to doAddFail, the same dialog a non-200 save reply shows.
            dismissProgress()
            doAddFail()
        } else if (message.what == DISMISS_PROGRESS) {
            dismissProgress()
        } else if (message.what == DELETE_TIMEOUT) {
            dismissProgress()
            ToastUtil.showToast(R.string.gw_timeout)
            doDeleteFail()
        } else if (message.what == DELETE_FAIL) {
            doDeleteFail()
        } else if (message.what == Device_Timeout) {
            dismissProgress()
            ToastUtil.showToast(R.string.gw_timeout)
            doDeviceFail()
        }
        true
    }
    var currentDeviceMsgId = ""
    var currentPosition = -1
    var deviceLastRoomID = ""
    var deleteRoomDeviceIds = ArrayList<String>()
    var currentRemoveRoomMsgId = "0"

    /**
     * binding is lateinit, so nothing may read it before this inflation runs.
     */
    override fun initRootView(inflater: LayoutInflater): View {
        binding = FragmentRoomAdd2Binding.inflate(inflater)
        return binding.root
    }

    override fun initData() {
        super.initData()
        initProgressBar()
        // The progress dialog cannot be dismissed by the user, so only a reply or a timeout
        // message closes it while a request is pending.
        getProgressbarDialog()?.setCancelable(false)
        getProgressbarDialog()?.setCanceledOnTouchOutside(false)
        EventBus.getDefault().register(this)
        // Scoped to the host activity, which must be a RoomActivity for the cast to succeed; isAdd
        // and groupId are read from the instance it shares.
        viewModel = ViewModelProvider(activity as RoomActivity).get(RoomViewModel::class.java)
        // A null LiveData value counts as edit mode because only an explicit true selects add
        // mode.
        isAdd = viewModel.isAdd.value == true
        if (isAdd) {
            // New room: the identifier is a random UUID, the image starts as "default:0" and the
            // create field holds epoch seconds, e.g. 1700000000123 ms becomes "1700000000".
            group = GroupCreate(
                "", UUID.randomUUID().toString(), "", ArrayList(),
                config = GroupCreate.Config(
                    "", "default:0",
                    (System.currentTimeMillis() / 1000).toString()
                )
            )
            this.roomId = group!!.groupIdentifier
            val allDevices = ArrayList<Device>()
            allDevices.addAll(DeviceManager.getAllDevices())
            // Only lights, HVAC units, curtains and generic devices of type SOCKET are offered;
            // every other device is left out of both lists.
            allDevices.forEach {
                when (DeviceTypeUtils.getDeviceType(it)) {
                    DeviceType.LIGHT -> {
                        deviceOut.add(it)
                    }

                    DeviceType.HVAC -> {
                        deviceOut.add(it)
                    }

                    DeviceType.CURTAIN -> {
                        deviceOut.add(it)
                    }

                    DeviceType.GENERIC -> {
                        if (DeviceTypeUtils.getGenericType(it) == GenericType.SOCKET)
                            deviceOut.add(it)
                    }

                    else -> {

                    }
                }
            }
        } else {
            // toString on a null value yields the text "null", so a missing groupId becomes that
            // room id and the lookups below find nothing.
            this.roomId = viewModel.groupId.value.toString()
            group = GroupCreate(
                "", roomId,
                GroupManager.getGroup(roomId)?.groupName ?: "",
                GroupManager.getGroup(roomId)?.subDevices ?: ArrayList(),
                config = GroupCreate.Config(
                    GroupManager.getGroup(roomId)?.config?.name,
                    GroupManager.getGroup(roomId)?.config?.img,
                    GroupManager.getGroup(roomId)?.config?.create
                )
            )
            val allDevices = ArrayList<Device>()
            allDevices.addAll(DeviceManager.getAllDevices())
            val ids: ArrayList<String> =
                GroupManager.getGroup(roomId)?.subDevices ?: arrayListOf()

            println("GroupManager.getGroup(roomId)?.subDevices ?: arrayListOf(=$ids")

            // Devices in the room are listed in the room's subDevices order.
            ids.forEach {
                val device = DeviceManager.getDevice(it)
                // The click handler drops any entry whose deviceType is "null" outright instead of
                // moving it to the outside list.
                if (device == null) {
                    // placeholder for a device that is no longer known
                    deviceIn.add(Device(it, "null"))
                } else {
                    deviceIn.add(device)
                }
            }
            allDevices.forEach {
                // Devices already in the room are skipped here, so no device appears in both
                // sections; the same type filter as add mode then applies.
                if (!ids.contains(it.deviceID)) {
                    when (DeviceTypeUtils.getDeviceType(it)) {
                        DeviceType.LIGHT -> {
                            deviceOut.add(it)
                        }

                        DeviceType.HVAC -> {
                            deviceOut.add(it)
                        }

                        DeviceType.CURTAIN -> {
                            deviceOut.add(it)
                        }

                        DeviceType.GENERIC -> {
                            if (DeviceTypeUtils.getGenericType(it) == GenericType.SOCKET)
                                deviceOut.add(it)
                        }

                        else -> {

                        }
                    }
                }
            }
        }
        // data is rebuilt from scratch; only headOut gets a name, and headIn keeps whatever name
        // it already has.
        data.clear()
        headIn.size = deviceIn.size
        data.add(headIn)
        deviceIn.forEach {
            data.add(SectionDevice(it, isSelect = true, isHeader = false))
        }
        headOut.size = deviceOut.size
        headOut.name = getString(R.string.devices_not_in_this_room)
        data.add(headOut)
        deviceOut.forEach {
            data.add(SectionDevice(it, isSelect = false, isHeader = false))
        }
    }

    /**
     * In add mode Save starts disabled until afterTextChanged sees a non-blank name; edit mode
     * leaves it enabled because the name is prefilled.
     */
    override fun initView() {
        super.initView()
        initToolbar(binding.headView.toolBar)
        if (isAdd) {
            binding.headView.title.setText(R.string.add_room)
            binding.headView.done.setText(R.string.save)
            binding.headView.done.isEnabled = false
        } else {
            binding.headView.title.setText(R.string.edit_room)
            binding.headView.done.setText(R.string.save)
        }

        headView = View.inflate(context, R.layout.item_head_edit, null)
        roomName = headView.findViewById(R.id.roomName)
        roomBg = headView.findViewById(R.id.roomBg)
        clear = headView.findViewById(R.id.clear)
        roomName.addTextChangedListener(this)
        // The watcher is attached first, so this setText runs afterTextChanged and the clear icon
        // and Save state match the prefilled name.
        roomName.setText(group?.groupName)
        group?.config?.let {
            val img = it.img
            if (img.isNullOrEmpty()) {
                roomBg.setImageResource(R.mipmap.room_01)
            } else {
                // The img value has the form "default:N"; for "default:3", roomBgIndex becomes 3
                // and the resource is room_default_00 + 3, which needs the default backgrounds to
                // have consecutive resource ids. Any other prefix keeps the layout's image, and a
                // null or empty value uses room_01.
                val list = img.split(":")
                if (list[0] == "default") {
                    roomBgIndex = list[1].toInt()
                    roomBg.setImageResource(R.mipmap.room_default_00 + roomBgIndex)
                }
            }
        }
        clear.setOnClickListener { roomName.setText("") }
        binding.headView.done.setOnClickListener {
            doDone()
        }
        roomBg.setOnClickListener {
            doBg()
        }
        // The adapter shares the data list itself, so rows change only through edits to data
        // followed by the notify calls below.
        adapter =
            RoomDeviceAddAdapter(R.layout.item_head_visible, R.layout.item_room_set_device, data)
        adapter.addHeaderView(headView)

        // The delete footer is added only in edit mode, since a room being created has nothing to
        // delete.
        if (!isAdd) {
            val footView = View.inflate(context, R.layout.item_foot_delete, null)
            adapter.addFooterView(footView)
            footView.findViewById<TextView>(R.id.deleteRoom).setOnClickListener { doDeleteRoom() }
        }
        binding.rcv.adapter = adapter
        adapter.addChildClickViewIds(R.id.deviceHandel)
        // position indexes data directly, while the notify calls add one for the header view;
        // adapter position 1 is headIn and deviceIn.size + 2 is headOut.
        adapter.setOnItemChildClickListener { _, _, position ->
            val item = data.get(position)
            if (item.isHeader) {
                return@setOnItemChildClickListener
            }
            // adapter positions are shifted by one because of the header view
            val i = position + 1
            if (item.isSelect) {
                if (item.device!!.deviceType == "null") {
                    deviceIn.remove(item.device!!)
                    data.remove(item)
                    headIn.size = deviceIn.size
                    adapter.notifyItemRemoved(i)
                    adapter.notifyItemChanged(1) // headIn, for its count
                    return@setOnItemChildClickListener
                }

                // Moving out: the entry is appended to the end of data, so it becomes the last
                // outside device. With two devices in, clicking the first moves it to the tail,
                // and headOut is then at adapter position 1 + 2 = 3.
                item.isSelect = false
                adapter.notifyItemChanged(i)
                deviceIn.remove(item.device)
                deviceOut.add(item.device!!)
                data.remove(item)
                data.add(item)
                headIn.size = deviceIn.size
                headOut.size = deviceOut.size
                adapter.notifyItemMoved(i, data.size)
                adapter.notifyItemChanged(deviceIn.size + 2)
                adapter.notifyItemChanged(1) // headIn, for its count
            } else {
                // Moving in: with data [headIn, in1, in2, headOut, o1, o2, o3], clicking o2 makes
                // deviceIn.size 3 and inserts it at data index 3, just before headOut, which is
                // now at adapter position 5.
                item.isSelect = true
                adapter.notifyItemChanged(i)
                deviceIn.add(item.device!!)
                deviceOut.remove(item.device)
                data.remove(item)
                data.add(deviceIn.size, item)
                headIn.size = deviceIn.size
                headOut.size = deviceOut.size
                adapter.notifyItemMoved(i, 1 + deviceIn.size)
                adapter.notifyItemChanged(deviceIn.size + 2)
                adapter.notifyItemChanged(1) // headIn, for its count
            }
        }
    }

    /**
     * The request is sent only when the user confirms; cancelling leaves the room untouched.
     */
    private fun doDeleteRoom() {
        val chooseDialog = ChooseDialog(
            getString(R.string.remove_room_tip),
            getString(R.string.remove),
            getString(R.string.cancel)
        )
        chooseDialog.setListener(object : DialogClickListener() {
            override fun onOkClick() {
                // The delete response cancels the 8 second timeout.
                handler.sendEmptyMessageDelayed(DELETE_TIMEOUT, 8000)
                showProgress()
                super.onOkClick()
                // getGroupEvent compares reply ids with this value; the !! throws if the group has
                // no config.
                deleteGroupMsgId = MyConfig.getMessageSend().deleteGroup(roomId, group?.config!!)
            }
        })
        chooseDialog.setOkBtnTextColor(resources.getColor(R.color.deleteColor, null))
        chooseDialog.show(parentFragmentManager, "")
    }

    private var roomBgIndex = 0
    lateinit var roomName: EditText
    lateinit var headView: View
    lateinit var roomBg: RoundedImageView
    lateinit var clear: ImageView
    lateinit var adapter: RoomDeviceAddAdapter
    /**
     * Passes the current image index, room id and mode to RoomBgActivity; the chosen index comes
     * back through launcherBg.
     */
    private fun doBg() {
        val intent = Intent(activity, RoomBgActivity::class.java)
        intent.putExtra("index", roomBgIndex)
        intent.putExtra("roomId", roomId)
        intent.putExtra("isAdd", isAdd)
        launcherBg.launch(intent)
    }

    /**
     * Registered as a property initializer, which runs while the fragment is constructed, as
     * registerForActivityResult requires. A result that is not OK or has no data leaves the
     * background unchanged, and a missing "index" extra gives 0.
     */
    val launcherBg =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                val intent = it.data
                if (intent != null) {
                    roomBgIndex = intent.getIntExtra("index", 0)
                    roomBg.setImageResource(R.mipmap.room_default_00 + roomBgIndex)
                }
            }
        }


    /**
     * A blank name sends nothing. Names over 20 characters are cut to 20 and trimmed again, so
     * "Living room upstairs east" (25) is saved as "Living room upstairs".
     */
    private fun doDone() {
        var newName = roomName.text.toString().trim()
        if (newName.isEmpty()) {
            return
        }
        if (newName.length > 20) {
            newName = newName.substring(0, 20).trim()
        }
        doAddDone(newName)
    }

    var msgId = ""
    /**
     * Ids of the last delete and save requests; they stay empty until a request is sent, and
     * replies with other ids are ignored.
     */
    var deleteGroupMsgId = ""
    var addGroupMsgId = ""
    /**
     * One addGroup call serves both creating and updating. It carries the identifier, the new
     * name, the deviceIn ids in list order and the config, and the name and image are written into
     * group first so the 200 reply can copy them into GroupManager.
     */
    private fun doAddDone(newName: String) {
        // The save response cancels the 8 second timeout.
        handler.sendEmptyMessageDelayed(TIMEOUT, 8000)
        showProgress()
        val group = this.group
        if (group != null) {
            group.config?.img = "default:${roomBgIndex}"
            group.config?.name = newName
            group.groupName = newName
            val deviceList = ArrayList<String>()
            deviceIn.forEach {
                deviceList.add(it.deviceID)
            }
            this.addGroupMsgId = MyConfig.getMessageSend().addGroup(
                group.groupIdentifier,
                group.groupName,
                deviceList,
                group.config!!
            )
        }
    }

    /**
     * Add mode closes the whole activity; edit mode goes back through the activity's normal back
     * handling.
     */
    override fun onNavigationOnClick(view: View) {
        if (isAdd == true) {
            activity?.finish()
        } else {
            activity?.onBackPressed()
        }
    }

    // On the main thread: a fast reply, handled on an MQTT worker, could otherwise be matched
    // before the click handler stores its message id.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getGroupEvent(event: GroupCreateResponse) {
        // A successful delete removes the room from GroupManager, tells other screens through a
        // RoomDelete event and closes the activity; any other code only shows an error.
        if (event.id == deleteGroupMsgId) {
            handler.removeMessages(DELETE_TIMEOUT)
            if (event.code == 200) {
                // UI work is posted to the main-looper handler or launched on Dispatchers.Main.
                handler.sendEmptyMessage(DISMISS_PROGRESS)
                com.lorralix.meribee.bean.GroupManager.remove(roomId)
                EventBus.getDefault().post(RoomEvent(roomId, "RoomDelete"))
                activity?.finish()
            } else {
                handler.sendEmptyMessage(DISMISS_PROGRESS)
                lifecycleScope.launch(Dispatchers.Main) {
                    ToastUtil.showToast(R.string.error)
                }
            }
        } else if (event.id == addGroupMsgId) {
            handler.removeMessages(TIMEOUT)
            handler.sendEmptyMessage(DISMISS_PROGRESS)
            if (event.code != 200) {
                lifecycleScope.launch(Dispatchers.Main) {
                    doAddFail()
                }
                return
            }
            // A room that is still being created may have no GroupManager entry, so these copies
            // are skipped; in that case the room list is refreshed with getAllGroup before the
            // activity finishes.
            if (com.lorralix.meribee.bean.GroupManager.getGroup(roomId) != null) {
                com.lorralix.meribee.bean.GroupManager.getGroup(roomId)!!.groupName =
                    this.group!!.groupName
            }
            if (com.lorralix.meribee.bean.GroupManager.getGroup(roomId) != null) {
                com.lorralix.meribee.bean.GroupManager.getGroup(roomId)!!.config =
                    this.group!!.config!!
            }
            if (!isAdd)
                EventBus.getDefault().post(RoomEvent(roomId, "RoomUpdate"))
            // All devices were added when succList has as many entries as deviceIn. The screen
            // then shows a Saved dialog for one second before leaving; otherwise SavedDialog lists
            // errorList.
            if (event.succList.size == deviceIn.size) {
                lifecycleScope.launch(Dispatchers.Main) {
                    ExcuteDialog(
                        context,
                        getString(R.string.saved),
                        com.lorralix.meribee.R.mipmap.compelet
                    ).show()
                    delay(1000)
                    if (isAdd) { //返回列表页
                        MyConfig.getMessageSend().getAllGroup()
                        activity?.finish()
                    } else {//返回房间首页
                        findNavController().navigateUp()
                    }
                }
            } else {
                lifecycleScope.launch(Dispatchers.Main) {
                    // The dialog is created once and reused, so a later partial reply shows the
                    // error list from the first one; the listener is set again each time.
                    if (savedDialog == null) {
                        savedDialog = SavedDialog(context, event.errorList)
                    }
                    if (savedDialog?.isShowing() == false) {
                        savedDialog?.show()
                    }
                    savedDialog?.setListener(object : SavedDialog.SavedDialogListener {
                        override fun onDoneClick() {
                            if (isAdd) {
                                MyConfig.getMessageSend().getAllGroup()
                                activity?.finish()
                            } else {
                                findNavController().navigateUp()
                            }
                        }
                    })
                }
            }
        }
    }

    var unfinishedDialog: UnfinishedDialog? = null

    /**
     * Builds UnfinishedDialog once and reuses it; its Done button leaves the screen, and add mode
     * also requests the full group list.
     */
    private fun doAddFail() {
        if (unfinishedDialog == null) {
            unfinishedDialog = UnfinishedDialog(context)
        }
        if (unfinishedDialog?.isShowing() == false) {
            unfinishedDialog?.show()
        }
        unfinishedDialog?.setListener(object : UnfinishedDialog.SavedDialogListener() {
            override fun onDoneClick() {
                if (isAdd == true) {
                    activity?.finish()
                    MyConfig.getMessageSend().getAllGroup()
                } else {
                    // In edit mode the local cache keeps the name and config the gateway holds.
                    findNavController().navigateUp()
                }
            }
        })
    }

    private fun doDeleteFail() {
    }

    private fun doDeviceFail() {
    }

    /**
     * Unregistering and clearing the handler keep late replies and timeouts from reaching a
     * destroyed fragment; an open SavedDialog is closed as well.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (isAdd == true)
            roomName.removeTextChangedListener(this)

        EventBus.getDefault().unregister(this)
        handler.removeCallbacksAndMessages(null)
        if (savedDialog != null) {
            if (savedDialog!!.isShowing) {
                savedDialog!!.dismiss()
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }


    /**
     * Text that starts with a space is cleared, e.g. " a"; the setText call runs this method again
     * with empty text, which hides the clear icon and disables Save. Text such as "a " is kept and
     * enables Save.
     */
    override fun afterTextChanged(s: Editable?) {
        if (s == null) {
            return
        }
        if (s.toString().startsWith(" ")) {
            roomName.setText("")
        } else {
            binding.headView.done.isEnabled = s.toString().trim().isNotEmpty()
            if (s.toString().isEmpty()) {
                clear.invisible()
            } else {
                clear.visible()
            }
        }
    }


}
