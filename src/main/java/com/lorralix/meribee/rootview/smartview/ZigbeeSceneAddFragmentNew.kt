/*
 * Lets the user create or edit a gateway scene (a name, an icon, a favorite flag, a transition
 * time and a list of member devices) and sends it to the gateway as one SceneAddModel. In add mode
 * initCreate builds a fresh model on the first free device_Scene id. In edit mode it asks the
 * gateway for the scene detail, and the SceneDetail event replaces the model and refills the
 * screen. Saving and deleting each send a request, show progress and post an 8 second timeout on
 * the main-thread handler, and the matching SceneAdd or SceneDelete EventBus reply cancels it and
 * updates SceneManager. Device changes made on the screens reached by navigation come back as
 * SceneDeviceEvents, and the EventBus registration made in initCreate is released in onDestroy.
 */
package com.lorralix.meribee.rootview.smartview

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController

import com.lorralix.commonpart.dialogFragments.ChooseDialog
import com.lorralix.commonpart.dialogFragments.DialogClickListener
import com.lorralix.commonpart.dialogFragments.OneChooseDialog
import com.lorralix.commonpart.utils.LogUtils
import com.lorralix.meribee.BaseFragment
import com.lorralix.meribee.R
import com.lorralix.meribee.adapter.SceneDeviceAdapter
import com.lorralix.meribee.bean.MyConfig
import com.lorralix.meribee.bean.SceneManager
import com.lorralix.meribee.bean.mqttpub.SceneAddModel
import com.lorralix.meribee.bean.mqttpub.SceneConfig
import com.lorralix.meribee.bean.mqttsub.Scene
import com.lorralix.meribee.databinding.FragmentZigbeesceneAddNewBinding
import com.lorralix.meribee.dialogs.ExcuteDialog
import com.lorralix.meribee.event.SceneDeviceEvent
import com.lorralix.meribee.event.SceneEvent
import com.lorralix.meribee.utils.ToastUtil
import com.lorralix.meribee.invisible
import com.lorralix.meribee.visible

import java.text.DecimalFormat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Runs in one of two modes taken from SmartViewModel.isAdd. In add mode scene stays null and only
 * sceneAddModel carries the data, while in edit mode both get filled.
 */
class ZigbeeSceneAddFragmentNew : BaseFragment() {


    lateinit var binding: FragmentZigbeesceneAddNewBinding

    /**
     * The scene being edited, set by the view model observer. It is null in add mode, so every
     * write through scene?. is skipped there.
     */
    var scene: Scene? = null

    /**
     * Payload sent with addScene for both create and update. In edit mode it stays null until the
     * SceneDetail reply arrives, and until then save stays disabled and device events are ignored.
     */
    var sceneAddModel: SceneAddModel? = null

    lateinit var sceneName: EditText
    lateinit var sceneIcon: ImageView

    lateinit var clear: ImageView

    lateinit var headView: View
    var delayValue = 0
    lateinit var transitionTime: TextView
    /**
     * Integer that setTimeText shows at one tenth, so 25 displays as 2.5 seconds. doSave sends it
     * as a string in the model's transitionTime.
     */
    var transitionTimeValue = 0
    lateinit var isFavorite: ImageView
    lateinit var rlFavorite: View
    lateinit var rlTransitionTime: View
    /**
     * Mirrors the selected state of isFavorite, but doSave reads the view's state directly.
     */
    var isFavoriteValue = true

    /**
     * Identifier that SceneDetail replies are matched against and that deleteScene and removeScene
     * use.
     */
    var sceneId = ""

    /**
     * Device ids shown by the adapter, which is built on this list and refreshed after each
     * change.
     */
    val subDevices = arrayListOf<String>()
    /**
     * Copy handed to the device settings screen. It is filled from the detail reply and trimmed on
     * removals, but SceneDeviceAdd does not touch it.
     */
    val tempSubDevices = arrayListOf<String>()

    lateinit var adapter: SceneDeviceAdapter

    lateinit var rlAddDevice: View

    lateinit var viewModel: SmartViewModel

    var isAdd = false

    var currentDeviceId: String? = null

    /**
     * Offset of the chosen icon from R.mipmap.scene_add_icon_01, stored in the config as
     * "default:<index>".
     */
    var sceneIconIndex = 0

    /**
     * Message codes for handler. Every branch ends the progress; save failures restore the old
     * name, and delete failures put the scene back into SceneManager.
     */
    private val TIMEOUT = 257
    private val DISMISS_PROGRESS = 258
    private val delete_timeout = 259
    private val add_fail_offlineDevice = 260
    private val delete_fail_offlineDevice = 261
    var oneChooseDialog:OneChooseDialog? = null
    /**
     * Bound to the main looper, so its branches can touch views; returning true marks each message
     * as handled.
     */
    val handler = Handler(Looper.getMainLooper()) {
        when (it.what) {
            TIMEOUT -> {
                dismissProgress()
                ToastUtil.showToast(R.string.gw_timeout)
                resetData()

            }

            add_fail_offlineDevice -> {
                dismissProgress()
                ToastUtil.showToast(R.string.contains_offline_device)
                resetData()
            }

            DISMISS_PROGRESS -> {
                dismissProgress()
            }

            delete_timeout -> {
                dismissProgress()
                ToastUtil.showToast(R.string.gw_timeout)
                recovery_scene()
            }

            delete_fail_offlineDevice -> {
                dismissProgress()
                ToastUtil.showToast(R.string.contains_offline_device)
                recovery_scene()

            }
        }
        true
    }

    var isEnable = true
    /**
     * In edit mode, undoes the live name edits that afterTextChanged wrote into scene, using the
     * name captured when the scene was observed. Add mode has no stored scene to restore.
     */
    private fun resetData() {
        if (!isAdd) {
            scene?.scenesName = oldName

        }
    }

    /**
     * Puts the edited scene back into SceneManager after a delete attempt times out or is refused.
     */
    private fun recovery_scene() {
        SceneManager.add(scene)
    }

    override fun initRootView(inflater: LayoutInflater): View {
        binding = FragmentZigbeesceneAddNewBinding.inflate(inflater)
        return binding.root
    }

    override fun initCreate() {
        super.initCreate()
        initProgressBar()
        // Scoped to SmartActivity, so the device screens reached by navigation share the same
        // sceneAddModel.
        viewModel =
            ViewModelProvider(activity as SmartActivity, SmartViewModel.ModelFactory(activity as SmartActivity)).get(
                SmartViewModel::class.java
            )
        isAdd = viewModel.isAdd
        EventBus.getDefault().register(this)
        if (isAdd) {
            val list = arrayListOf<String>()

            SceneManager.getAllScenes().forEach {
                // Only identifiers with the device_Scene prefix count as taken; scenes with other
                // ids are not counted.
                if (it.sceneIdentifier.startsWith("device_Scene")) list.add(it.sceneIdentifier)
            }

            // first free zigbee scene id out of device_Scene1..device_Scene20
            val IDList = arrayListOf<String>()
            for (i in 1..20) {
                IDList.add("device_Scene${i}")
            }
            IDList.removeAll(list)
            // With all twenty ids from device_Scene1 to device_Scene20 taken, no slot is free: the
            // user is told so and the screen closes.
            val sceneId = IDList.firstOrNull() ?: run {
                ToastUtil.showToast(R.string.no_free_scene)
                activity?.finish()
                return
            }

            val deviceId = MyConfig.current_gateway_id
            val sceneName = ""
            val favorite = true
            val subDevice = arrayListOf<String>()
            // Fresh config with favorite on, icon index 0, type SCENE and the current Unix time in
            // seconds.
            val config = SceneAddModel.Config(favorite, "default:0", "SCENE", (System.currentTimeMillis() / 1000).toString())
            sceneAddModel = SceneAddModel(deviceID = deviceId, sceneIdentifier = sceneId, scenesName = sceneName,
                subDevices = subDevice, config = config)
            // Sets the field, not the local val of the same name, so the SceneDetail and delete
            // replies can be matched against it.
            this.sceneId = sceneAddModel!!.sceneIdentifier
        } else {
            // Each emission asks the gateway again for the detail, whose reply is handled under
            // SceneDetail in getSceneEvent. oldName is captured here, before any edit.
            viewModel.scene.observe(this) {
                this.sceneId = it.sceneIdentifier
                oldName = it.scenesName
                MyConfig.messageSend.getSceneDetail(it.sceneIdentifier)
                scene = it
                isEnable = (it.scenesEnabled == "true")
                initSceneView(it)
            }
        }

    }

    private fun initSceneView(scene: Scene) {
        sceneName.setText(scene.scenesName)
        // Takes the number after the colon of config.img and treats an empty value as default:0.
        // With img "default:4" the index is 4, and a null config gives 0.
        sceneIconIndex = scene.config?.img?.ifEmpty { "default:0" }?.split(":")?.get(1)?.toInt() ?: 0
        // scene icons are consecutive resources starting at this id
        sceneIcon.setImageResource(sceneIconIndex + R.mipmap.scene_add_icon_01)
    }

    override fun initData() {
        super.initData()
        // Receives the value chosen on the transition screen opened from rlTransitionTime and
        // shows it formatted.
        setFragmentResultListener("transitionTime") { requestKey, bundle ->
            LogUtils.print("requestKey =" + requestKey + " bundle transitionTime =" + bundle.getInt("transitionTime") + "  ")
            transitionTimeValue = bundle.getInt("transitionTime")
            transitionTime.text = setTimeText(transitionTimeValue)
        }
    }

    override fun initView() {
        super.initView()
        binding.headView.toolBar.let { initToolbar(it) }
        binding.headView.done.text = getString(R.string.save)
        binding.headView.done.setOnClickListener {
            doSave()
        }

        // The scene form is the header of the device list, so its views are found on headView
        // rather than on binding.
        headView = View.inflate(context, R.layout.item_head_zigbee_scene, null)
        transitionTime = headView.findViewById(R.id.transitionTime)
        sceneName = headView.findViewById(R.id.sceneName)
        sceneIcon = headView.findViewById(R.id.sceneIcon)
        clear = headView.findViewById(R.id.clear)
        isFavorite = headView.findViewById(R.id.isFavorite)
        rlFavorite = headView.findViewById(R.id.rlFavorite)
        rlTransitionTime = headView.findViewById(R.id.rlTransitionTime)
        rlAddDevice = headView.findViewById(R.id.rlAddDevice)
        sceneIcon.setOnClickListener { doSceneIcon() }

        sceneIcon.setImageResource(sceneIconIndex + R.mipmap.scene_add_icon_01)

        if (isAdd) {
            // A new scene has no name or devices yet, so save starts disabled.
            binding.headView.done.isEnabled = false
            invisible(clear)
            binding.headView.title.setText(R.string.add_scene)

            isFavorite.isSelected = isFavoriteValue
        } else {

            binding.headView.title.setText(R.string.edit_scene)

            isFavorite.isSelected = isFavoriteValue
        }



        sceneName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // A leading space clears the field, which runs this watcher again with empty text.
            // Otherwise the trimmed name goes into both scene and sceneAddModel as the user types.
            override fun afterTextChanged(s: Editable?) {
                if (s == null) return
                if (s.isEmpty()) {
                    invisible(clear)
                } else {
                    visible(clear)
                }
                if (s.startsWith(" ")) {
                    sceneName.setText("")
                } else {
                    scene?.scenesName = s.trim().toString()
                    sceneAddModel?.scenesName = s.trim().toString()
                    setAutoSaveEnable(s.trim().isNotEmpty())
                }
            }

        })
        sceneAddModel?.let {
            sceneName.setText(it.scenesName)
        }


        // Toggling favorite only rechecks the save condition; done stays off without a name and at
        // least one device.
        isFavorite.setOnClickListener {
            it.isSelected = !it.isSelected
            isFavoriteValue = it.isSelected
            setAutoSaveEnable(sceneName.text.toString().trim().isNotEmpty())
        }


        adapter = SceneDeviceAdapter(R.layout.item_add_device, subDevices)
        binding.rcv.adapter = adapter
        // The header holds the form, and the footer with the remove button is added only when
        // editing.
        adapter.addHeaderView(headView)
        if (!isAdd) {
            val footView = View.inflate(context, R.layout.item_foot_delete, null)
            footView.findViewById<TextView>(R.id.deleteRoom).setText(R.string.remove)
            adapter.addFooterView(footView)
            footView.findViewById<TextView>(R.id.deleteRoom).setOnClickListener { doDelete() }
        }

        adapter.setOnItemClickListener { adapter, view, position -> actionAdapterClick(position) }

        rlAddDevice.setOnClickListener {
            doAddAction()
        }

        clear.setOnClickListener {
            sceneName.setText("")
        }

        transitionTime.text = setTimeText(transitionTimeValue)
        // Opens the transition screen with the current value, whose result comes back through the
        // listener in initData.
        rlTransitionTime.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("transitionTime", transitionTimeValue)
            findNavController().navigate(R.id.transitionDest, bundle)
        }
    }


    private fun doDelete() {
        // Returns before any dialog when checkUserPermission fails.
        if (!ToastUtil.checkUserPermission()) return
        val message = getString(R.string.remove_scene_tip)
        val removeText = getString(R.string.remove)
        val cancel = getString(R.string.cancel)
        val chooseDialog = ChooseDialog(message, removeText, cancel)
        chooseDialog.setListener(object : DialogClickListener() {
            override fun onOkClick() {
                super.onOkClick()
                // The result arrives as a SceneDelete SceneEvent, which cancels the 8 second
                // timeout.
                handler.sendEmptyMessageDelayed(delete_timeout, 8000)
                showProgress()
                MyConfig.messageSend.deleteScene(sceneId, arrayListOf())
            }
        })
        chooseDialog.setOkBtnTextColor(resources.getColor(R.color.deleteColor, null))
        chooseDialog.show(parentFragmentManager, "")
    }

    var currentConfigScene: SceneConfig.Scene? = null

    /**
     * Handles the icon picker result: the returned index becomes sceneIconIndex and save is
     * rechecked. A cancelled picker or missing data leaves the icon unchanged, and a missing index
     * extra means 0.
     */
    val launcherBg: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                val data = it.data
                if (data != null) {
                    val index = data.getIntExtra("index", 0)
                    sceneIcon.setImageResource(R.mipmap.scene_add_icon_01 + index)
                    sceneIconIndex = index
                    setAutoSaveEnable(sceneName.text.toString().trim().isNotEmpty())
                }
            }


        }

    var oldName = ""

    private fun doSceneIcon() {
        val intent = Intent(activity, SmartIconActivity::class.java)
        // Sends the current index under the same "index" key that launcherBg reads back.
        intent.putExtra("index", sceneIconIndex)
        launcherBg.launch(intent)
    }


    var currentActionPosition = -1
    /**
     * Opens the settings of the tapped device. sceneAddModel goes through the view model, and
     * tempSubDevices goes in the bundle as subDevices.
     */
    private fun actionAdapterClick(i: Int) {
        currentActionPosition = i
        val deviceId = subDevices[i]
        currentDeviceId = deviceId
        val bundle = Bundle()
        bundle.putBoolean("isAdd", false)
        bundle.putString("deviceId", deviceId)
        bundle.putBoolean("isSceneAdd", isAdd)
        bundle.putStringArrayList("subDevices", tempSubDevices)
        viewModel.sceneAddModel = sceneAddModel
        findNavController().navigate(
            R.id.action_zigbeeSceneAdd_to_zigbeeDeviceSet,
            bundle
        )

    }


    /**
     * Opens the device picker with the devices already in the scene, and shares the model through
     * the view model.
     */
    private fun doAddAction() {
        val bundle = Bundle()
        bundle.putStringArrayList("subDevices", subDevices)
        bundle.putBoolean("isSceneAdd", isAdd)
        viewModel.sceneAddModel = sceneAddModel
        findNavController().navigate(
            R.id.action_zigbeeSceneAdd_to_zigbeeDevices,
            bundle
        )

    }


    /**
     * Save is on only when the name is not blank and the model lists at least one device; with no
     * model it stays off. For example, the name "Night" with no devices leaves done disabled.
     */
    private fun setAutoSaveEnable(isNotEmpty: Boolean) {
        if (sceneAddModel != null) {
            binding.headView.done.isEnabled = isNotEmpty && !sceneAddModel!!.subDevices.isNullOrEmpty()
        } else {
            binding.headView.done.isEnabled = false
        }

    }

    var oldConfig: SceneAddModel.Config? = null
    /**
     * Reads the form back into sceneAddModel and sends it; create and update both go through
     * addScene.
     */
    private fun doSave() {
        if (!ToastUtil.checkUserPermission()) return
        // Any SceneAdd reply for this scene cancels the timeout; without one the progress ends
        // after 8 seconds.
        handler.sendEmptyMessageDelayed(TIMEOUT, 8000)
        showProgress()
        if (sceneAddModel != null) {
            var sceneName = sceneName.text.toString().trim()

            // Names over 20 characters are cut and trimmed again: "Living room evening lights"
            // becomes "Living room evening".
            if (sceneName.length > 20) {
                sceneName = sceneName.substring(0, 20).trim()
            }
            sceneAddModel!!.scenesName = sceneName
            sceneAddModel!!.transitionTime = transitionTimeValue.toString()
            sceneAddModel!!.deviceID = MyConfig.current_gateway_id
            if (isAdd) {
                // Both modes replace the config with a fresh timestamp; edit mode first keeps the
                // previous one in oldConfig.
                sceneAddModel!!.config = SceneAddModel.Config(isFavorite.isSelected, "default:$sceneIconIndex", "SCENE", (System.currentTimeMillis() / 1000).toString())
            } else {
                oldConfig = sceneAddModel!!.config
                sceneAddModel!!.config = SceneAddModel.Config(isFavorite.isSelected, "default:$sceneIconIndex", "SCENE", (System.currentTimeMillis() / 1000).toString())
            }
            if (isAdd) {
                MyConfig.messageSend.addScene(sceneAddModel)
            } else {
                MyConfig.messageSend.addScene(sceneAddModel)
            }
        }

    }


    /**
     * getSceneEvent runs on whichever thread posted the event (EventBus's default posting mode),
     * so the view updates are moved to the main dispatcher.
     */
    private fun initSceneDetailView() {
        lifecycleScope.launch(Dispatchers.Main) {
            val currentSceneAdd = sceneAddModel
            if (currentSceneAdd != null) {
                // An img of "default:7" gives index 7, and a null img falls back to 0.
                val index = (currentSceneAdd.config?.img ?: "default:0").split(":")[1].toInt()
                sceneIconIndex = index
                sceneIcon.setImageResource(index + R.mipmap.scene_add_icon_01)
                // Both lists are replaced with the gateway's device list, so editing starts from
                // its state.
                subDevices.clear()
                subDevices.addAll(currentSceneAdd.subDevices)
                tempSubDevices.clear()
                tempSubDevices.addAll(currentSceneAdd.subDevices)
                adapter.setList(subDevices)
                isFavorite.isSelected = currentSceneAdd.config?.isFavorite ?: false
                isFavoriteValue = isFavorite.isSelected

                // Null or empty strings become 0; other values must parse as integers.
                transitionTimeValue = if (currentSceneAdd.transitionTime.isNullOrEmpty()) {
                    0
                } else {
                    currentSceneAdd.transitionTime.toInt()
                }
                delayValue = if (currentSceneAdd.delay.isNullOrEmpty()) {
                    0
                } else {
                    currentSceneAdd.delay.toInt()
                }

                transitionTime.text = setTimeText(transitionTimeValue)

            }
        }
    }


    /**
     * Dispatches gateway replies by msg, and each branch ignores replies that belong to other
     * scenes.
     */
    @Subscribe
    fun getSceneEvent(event: SceneEvent) {
        when (event.msg) {
            "SceneDetail" -> {
                // Only the detail of this scene replaces the model and refills the screen.
                if (event.sceneAdd?.sceneIdentifier == sceneId) {
                    sceneAddModel = event.sceneAdd
                    initSceneDetailView()
                }
            }

            "SceneDelete" -> {


                if (event.sceneId != sceneAddModel?.sceneIdentifier) return
                // Any reply for this scene ends the delete timeout.
                handler.removeMessages(delete_timeout)
                LogUtils.print("deletescene  event.cod" + event.code)
                // With code 200 and handleSuccess, the scene leaves SceneManager, SceneListUpdate
                // is posted and the activity closes.
                if (event.code == 200) {
                    if (event.handleSuccess) {
                        SceneManager.removeScene(sceneId)
                        handler.sendEmptyMessage(DISMISS_PROGRESS)
                        handler.removeMessages(delete_timeout)
                        EventBus.getDefault().post(SceneEvent(sceneId = sceneId, msg = "SceneListUpdate"))
                        activity?.finish()
                        return
                    }
                    // The progress ends on any partial result. The rest of the partial-result path
                    // runs only when the view is visible and at least one device reported an error.
                    handler.sendEmptyMessage(DISMISS_PROGRESS)
                    if (!isVisible) return
                    if (event.errorList.isEmpty()) return

                    // devices that did drop the scene are removed from the list
                    val succList = event.succList
                    tempSubDevices.removeAll(succList)
                    subDevices.removeAll(succList)


                    lifecycleScope.launch(Dispatchers.Main) {
                        adapter.notifyDataSetChanged()
                        val string = getString(R.string.delete_scene_part_success_tip)
                        val ok = getString(R.string.ok)
                        oneChooseDialog = OneChooseDialog(string, ok)
                        oneChooseDialog?.isCancelable = false
                        oneChooseDialog?.show(parentFragmentManager,"")
                        oneChooseDialog?.setListener(object : DialogClickListener() {
                            // Confirming marks the scene disabled and posts an empty SceneEvent,
                            // while the screen stays open.
                            override fun onOkClick() {
                                super.onOkClick()
                                scene?.scenesEnabled = false.toString()
                                EventBus.getDefault().post(SceneEvent())
                            }
                        })
                    }
                } else {
                    // Any code other than 200 shows the failure dialog when visible, and the scene
                    // stays in SceneManager.
                    LogUtils.print("deletescene")
                    lifecycleScope.launch(Dispatchers.Main) {
                        dismissProgress()

                        if (isVisible) {
                            dismissProgress()
                            ExcuteDialog(context, getString(R.string.failed), R.mipmap.failed).show()
                        }
                    }
                }
            }

            "SceneAdd" -> {
                // A reply that arrives while the fragment is hidden is dropped before the timeout
                // is removed, so the TIMEOUT branch still runs after 8 seconds.
                if (!isVisible) return
                if (event.sceneId != sceneAddModel?.sceneIdentifier) return
                // Any reply for this scene ends the save timeout.
                handler.removeMessages(TIMEOUT)

                if (event.code == 200) {
                    lifecycleScope.launch {
                    }
                    sceneAddModel?.let {
                        handler.removeMessages(TIMEOUT)
                        handler.sendEmptyMessage(DISMISS_PROGRESS)
                        // The saved scene enters SceneManager as enabled and stopped, built from
                        // the model's id, name and config.
                        SceneManager.add(
                            Scene(
                                it.sceneIdentifier,
                                "true",
                                it.scenesName,
                                Scene.SceneStatus.status_stoped,
                                it.config
                            )
                        )
                    }
                    // A non-empty errorList leads to the partial success tip, which can't be
                    // cancelled; the activity finishes only after OK.
                    if (event.errorList.isNotEmpty()) {
                        lifecycleScope.launch(Dispatchers.Main) {
                            val string = getString(if (isAdd) R.string.add_scene_part_success_tip else R.string.update_scene_part_success_tip)
                            val ok = getString(R.string.ok)

                            oneChooseDialog = OneChooseDialog(string, ok)
                            oneChooseDialog?.isCancelable = false
                            oneChooseDialog?.show(parentFragmentManager,"")
                            oneChooseDialog?.setListener(object : DialogClickListener() {
                                override fun onOkClick() {
                                    super.onOkClick()
                                    EventBus.getDefault().post(SceneEvent())
                                    activity?.finish()
                                }
                            })
                        }
                    } else {
                        EventBus.getDefault().post(SceneEvent())
                        activity?.finish()
                    }

                } else {
                    // On failure, resetData restores the old name in edit mode.
                    lifecycleScope.launch(Dispatchers.Main) {
                        dismissProgress()
                        ExcuteDialog(context, getString(R.string.failed), R.mipmap.failed).show()
                        resetData()
                    }

                }
            }
        }


    }

    @Subscribe
    fun getSceneDeviceEvent(event: SceneDeviceEvent) {
        LogUtils.print("SceneDeviceEvent " + event.msg + "->" + event.deviceId)
        when (event.msg) {
            "SceneDeviceAdd" -> {
                sceneAddModel?.apply {
                    subDevices.add(event.deviceId)
                    this@ZigbeeSceneAddFragmentNew.subDevices.add(event.deviceId)
                    adapter.notifyDataSetChanged()
                }

            }

            "SceneDeviceEdit" -> {
            }

            "SceneDeviceDelete" -> {
                sceneAddModel?.apply {
                    // Removal also drops the id from tempSubDevices, while SceneDeviceAdd leaves
                    // that list unchanged.
                    this@ZigbeeSceneAddFragmentNew.tempSubDevices.remove(event.deviceId)
                    subDevices.remove(event.deviceId)
                    this@ZigbeeSceneAddFragmentNew.subDevices.remove(event.deviceId)
                    adapter.notifyDataSetChanged()
                }
            }
        }

    }


    /**
     * Unregisters from EventBus and drops pending timeouts, so no handler branch runs after the
     * fragment is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Treats the value as tenths of a second: 25 gives "2.5" and 30 gives "3" under the ###.##
     * pattern, followed by the seconds abbreviation.
     */
    private fun setTimeText(delay: Int): String {
        val decimalFormat = DecimalFormat("###.##")
        return decimalFormat.format(delay * .1f) + getString(R.string.second_abb)
    }
}
