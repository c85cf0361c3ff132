/*
 * Runs the screen for adding or editing a gateway scene. It builds a SceneAddModel from the name,
 * icon, favorite flag, transition time and member devices the user sets, and sends it through
 * MyConfig.messageSend. In add mode the model is created at once with the first free device_Scene
 * identifier. In edit mode the scene is observed from the activity-scoped SmartViewModel, a detail
 * request goes out, and the model only appears when the SceneDetail event comes back. Gateway
 * replies arrive as EventBus events, and a main-looper handler turns missing replies into 8 second
 * timeouts.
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
import com.lorralix.meribee.invisible
import com.lorralix.meribee.visible
import com.lorralix.meribee.adapter.SceneDeviceAdapter
import com.lorralix.meribee.bean.MyConfig
import com.lorralix.meribee.bean.SceneManager
import com.lorralix.meribee.bean.mqttpub.SceneAddModel
import com.lorralix.meribee.bean.mqttpub.SceneConfig
import com.lorralix.meribee.bean.mqttsub.Scene
import com.lorralix.meribee.databinding.FragmentZigbeesceneAddBinding
import com.lorralix.meribee.dialogs.ExcuteDialog
import com.lorralix.meribee.event.SceneDeviceEvent
import com.lorralix.meribee.event.SceneEvent
import com.lorralix.meribee.utils.ToastUtil
import java.text.DecimalFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

@Deprecated("")
class ZigbeeSceneAddFragment : BaseFragment() {
    lateinit var viewModel: SmartViewModel
    lateinit var adapter: SceneDeviceAdapter
    lateinit var binding: FragmentZigbeesceneAddBinding
    /**
     * Identifier of the scene being edited or created. SceneDetail events are matched against it.
     */
    var sceneId = ""
    /**
     * Copied from the shared view model in initCreate. It chooses between the add and edit
     * branches throughout.
     */
    var isAdd = false
    var type = 2
    var sceneAddModel: SceneAddModel? = null
    /**
     * Backing list handed to SceneDeviceAdapter, so any change to it must be followed by an
     * adapter notify.
     */
    val subDevices = ArrayList<String>()
    /**
     * Copy of the device list loaded from the scene detail. SceneDeviceAdd events do not extend
     * it, but deletions do remove from it. It is what the device settings screen receives.
     */
    val tempSubDevices = ArrayList<String>()
    var oneChooseDialog: OneChooseDialog? = null

    /**
     * Offset added to R.mipmap.ic_add_scene_0 to pick the icon. It is also written back into the
     * config image as "default:<index>".
     */
    var sceneIconIndex = 0
    var currentDeviceId: String? = null

    /**
     * Stored in tenths of a second. setTimeText shows 15 as 1.5 followed by the second
     * abbreviation.
     */
    var transitionTime = 0
    var delay = 0

    private val TIMEOUT = 0x101
    private val DISMISS_PROGRESS = 0x102
    private val delete_timeout = 0x103
    private val add_fail_offlineDevice = 0x104
    private val delete_fail_offlineDevice = 0x105

    /**
     * Runs on the main looper, so the toasts and progress changes here are safe from any thread.
     * Save timeouts end in resetData, delete timeouts in recovery_scene.
     */
    val handler = Handler(Looper.getMainLooper()) {
        if (it.what == TIMEOUT) {
            dismissProgress()
            ToastUtil.showToast(R.string.gw_timeout)
            resetData()
        } else if (it.what == add_fail_offlineDevice) {
            dismissProgress()
            ToastUtil.showToast(R.string.contains_offline_device)
            resetData()
        } else if (it.what == DISMISS_PROGRESS) {
            dismissProgress()
        } else if (it.what == delete_timeout) {
            dismissProgress()
            ToastUtil.showToast(R.string.gw_timeout)
            recovery_scene()
        } else if (it.what == delete_fail_offlineDevice) {
            dismissProgress()
            ToastUtil.showToast(R.string.contains_offline_device)
            recovery_scene()
        }
        true
    }

    /**
     * In edit mode, puts the held scene's name back to the value captured when the scene was first
     * observed. In add mode there is no earlier name to restore.
     */
    private fun resetData() {
        if (!isAdd) {
            scene?.scenesName = oldName
        }
    }

    /**
     * Puts the held scene back into SceneManager after a delete did not complete.
     */
    private fun recovery_scene() {
        SceneManager.add(scene)
    }

    var isFavorite = true
    var isEnable = true
    var scene: Scene? = null
    var oldConfig: SceneAddModel.Config? = null


    override fun initRootView(inflater: LayoutInflater): View? {
        binding = FragmentZigbeesceneAddBinding.inflate(inflater)
        return binding.root
    }

    override fun initCreate() {
        super.initCreate()
        initProgressBar()

        // The ViewModel is scoped to SmartActivity, so the device and transition screens this
        // fragment navigates to share the same instance and its sceneAddModel.
        viewModel = ViewModelProvider(
            activity as SmartActivity,
            SmartViewModel.ModelFactory(activity as SmartActivity)
        ).get(SmartViewModel::class.java)
        isAdd = viewModel.isAdd

        // Registered here, before any messages are sent, so no SceneDetail reply is missed.
        EventBus.getDefault().register(this)

        if (isAdd) {
            // take the first device_Scene1..20 id not used by an existing scene
            val ss = ArrayList<String>()
            SceneManager.getAllScenes().forEach {
                if (it.sceneIdentifier.startsWith("device_Scene")) {
                    ss.add(it.sceneIdentifier)
                }
            }
            val scenes = ArrayList<String>()
            for (i in 1..20) {
                scenes.add("device_Scene$i")
            }
            scenes.removeAll(ss)
            // The first free one of device_Scene1..device_Scene20 is used, so with Scene1 and
            // Scene3 taken this picks device_Scene2. With none free the user is told so and the
            // screen closes.
            val sceneId = scenes.firstOrNull() ?: run {
                ToastUtil.showToast(R.string.no_free_scene)
                activity?.finish()
                return
            }


            // New scenes start as favorite with icon "default:0", and the config carries the
            // current time in whole seconds.
            sceneAddModel = SceneAddModel(
                config = SceneAddModel.Config(
                    true, "default:0", "SCENE", (System.currentTimeMillis() / 1000).toString()
                ), deviceID = MyConfig.current_gateway_id, sceneIdentifier = sceneId
            )

            // The local sceneId above shadows the field, so the field is filled from the model
            // instead.
            this.sceneId = sceneAddModel?.sceneIdentifier!!
        } else {

            // The observer fires each time the shared scene changes. Each time it re-requests the
            // scene detail, whose SceneDetail reply fills sceneAddModel. Until then the model is
            // null and saving does nothing.
            viewModel.scene.observe(this) {
                this.sceneId = it.sceneIdentifier
                this.oldName = it.scenesName
                MyConfig.messageSend.getSceneDetail(it.sceneIdentifier)
                this@ZigbeeSceneAddFragment.scene = it
                isEnable = it.scenesEnabled == "true"
                initSceneView(it)
            }
        }

    }

    var oldName = ""

    override fun initData() {
        super.initData()
        // Receives the value chosen on the transition screen opened from rlTransitionTime, stores
        // it for doSave, and refreshes the label.
        setFragmentResultListener("transitionTime") { requestKey, bundle ->
            println("requestKey =$requestKey bundle transitionTime =" + bundle.getInt("transitionTime") + "  ")
            transitionTime = bundle.getInt("transitionTime")
            binding.transitionTime.text = setTimeText(transitionTime)
        }
    }


    private fun initSceneView(scene: Scene) {
        binding.sceneName.setText(scene.scenesName)
        // Takes the part after the colon as the icon index, so "default:3" gives 3. With no
        // config, "default:0" is used and gives 0.
        sceneIconIndex =
            (scene.config?.img ?: "default:0").split(":")[1].toInt()
        binding.sceneIcon.setImageResource(R.mipmap.ic_add_scene_0 + sceneIconIndex)
    }


    override fun initView() {
        super.initView()
        binding.headView.apply {
            initToolbar(toolBar)
            done.text = getString(R.string.save)
            done.setOnClickListener { doSave() }
        }
        binding.sceneIcon.setOnClickListener { doSceneIcon() }
        binding.sceneIcon.setImageResource(R.mipmap.ic_add_scene_0 + sceneIconIndex)

        if (isAdd) {
            // Save stays disabled for new scenes until a name is typed and at least one device is
            // in the model.
            binding.headView.done.isEnabled = false
            binding.clear.invisible()
            binding.headView.title.setText(R.string.add_scene)
            binding.isFavorite.isSelected = isFavorite
        } else {
            binding.deleteScene.visible()
            binding.deleteScene.setOnClickListener { doDelete() }
            binding.headView.title.setText(R.string.edit_scene)
            binding.isFavorite.isSelected = isFavorite
        }
        binding.sceneName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                s?.let {
                    if (it.isEmpty()) {
                        binding.clear.invisible()
                    } else {
                        binding.clear.visible()
                    }
                    // A leading space wipes the field. The resulting empty text runs this watcher
                    // again, which hides the clear button.
                    if (it.startsWith(" ")) {
                        binding.sceneName.setText("")
                    } else {
                        setAutoSaveEnable(it.trim().isNotEmpty())
                    }
                }
            }

        })
        binding.isFavorite.setOnClickListener {
            it.isSelected = !it.isSelected

            isFavorite = it.isSelected
            // Toggling favorite re-checks the Save rule so an edit with a valid name can be saved.
            setAutoSaveEnable(binding.sceneName.text.toString().trim().isNotEmpty())
        }

        adapter = SceneDeviceAdapter(R.layout.item_add_device, subDevices)
        binding.rcv.adapter = adapter
        adapter.setOnItemClickListener { _, _, position ->
            actionAdapterClick(position)
        }
        binding.rlAddDevice.setOnClickListener { doAddAction() }

        binding.clear.setOnClickListener {
            binding.sceneName.setText("")
        }

        binding.transitionTime.text = setTimeText(transitionTime)
        binding.rlTransitionTime.setOnClickListener {
            val bundle = Bundle().apply {
                putInt("transitionTime", transitionTime)
            }
            // The current value is passed along so the transition screen opens on it. The new one
            // comes back through the "transitionTime" fragment result.
            findNavController().navigate(R.id.transitionDest, bundle)
        }
    }


    private fun doDelete() {
        // With no user permission the dialog is never shown.
        if (!ToastUtil.checkUserPermission()) {
            return
        }
        val dialog = ChooseDialog(
            getString(R.string.remove_scene_tip),
            getString(R.string.remove), getString(R.string.cancel)
        )
        dialog.setListener(object : DialogClickListener() {
            override fun onOkClick() {
                super.onOkClick()
                // The empty list is passed as the second argument of deleteScene. The result comes
                // back as a SceneDelete event, which cancels the 8 second timeout.
                handler.sendEmptyMessageDelayed(delete_timeout, 8000)
                showProgress()
                MyConfig.messageSend.deleteScene(sceneId, arrayListOf())
            }
        })
        dialog.setOkBtnTextColor(resources.getColor(R.color.deleteColor, null))
        dialog.show(parentFragmentManager, "")

    }

    private fun doSceneIcon() {
        val intent = Intent(this.activity, SmartIconActivity::class.java)
        intent.putExtra("index", sceneIconIndex)
        launcherBg.launch(intent)
    }

    /**
     * Registered as a property initializer so the launcher exists before the fragment is created.
     * A result without an "index" extra falls back to icon 0.
     */
    val launcherBg =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data: Intent? = result.data
                data?.let {
                    val index = it.getIntExtra("index", 0)
                    binding.sceneIcon.setImageResource(R.mipmap.ic_add_scene_0 + index)
                    sceneIconIndex = index
                    setAutoSaveEnable(binding.sceneName.text.toString().trim().isNotEmpty())
                }

            }
        }

    /**
     * Records the tapped row. The shared model is put into the view model before navigating, so
     * the device settings screen can read and change it.
     */
    private fun actionAdapterClick(position: Int) {
        currentActionPosition = position
        currentDeviceId = subDevices[position]


        val bundle = Bundle().also {
            it.putBoolean("isAdd", false)
            it.putString("deviceId", currentDeviceId)
            it.putBoolean("isSceneAdd", isAdd)
            it.putStringArrayList("subDevices", tempSubDevices)
        }
        viewModel.sceneAddModel = sceneAddModel
        findNavController().navigate(R.id.action_zigbeeSceneAdd_to_zigbeeDeviceSet, bundle)
    }


    /**
     * Unlike a row tap, this passes the live subDevices list so the picker knows which devices are
     * already in the scene.
     */
    private fun doAddAction() {
        val bundle = Bundle().also {
            it.putStringArrayList("subDevices", subDevices)
            it.putBoolean("isSceneAdd", isAdd)
        }
        viewModel.sceneAddModel = sceneAddModel
        findNavController().navigate(R.id.action_zigbeeSceneAdd_to_zigbeeDevices, bundle)
    }

    var currentActionPosition = -1

    var currentConfigScene: SceneConfig.Scene? = null


    /**
     * Enables Save only when the name is non-blank and the model has at least one action. With no
     * model, Save stays off.
     */
    private fun setSceneSaveEnable(sceneNameNotEmpty: Boolean) {
        if (sceneAddModel != null) {
            binding.headView.done.isEnabled = (sceneNameNotEmpty
                    && sceneAddModel?.actions?.isNotEmpty() == true)
        } else {
            binding.headView.done.isEnabled = false
        }
    }

    /**
     * Enables Save only when the name is non-blank and the model lists at least one sub-device.
     */
    private fun setAutoSaveEnable(sceneNameNotEmpty: Boolean) {
        if (sceneAddModel != null) {
            binding.headView.done.isEnabled = (sceneNameNotEmpty
                    && sceneAddModel?.subDevices?.isNotEmpty() == true)
        } else {
            binding.headView.done.isEnabled = false
        }
    }

    private fun doSave() {
        if (!ToastUtil.checkUserPermission()) {
            return
        }
        // Any SceneAdd reply for this scene cancels the timeout; without one the progress ends
        // after 8 seconds.
        handler.sendEmptyMessageDelayed(TIMEOUT, 8000)
        showProgress()
        (sceneAddModel ?: return).run {
            // Names over 20 characters are cut to 20 and trimmed again, so a 25 character name
            // keeps only its first 20 characters, minus any trailing space.
            var sceneName = binding.sceneName.text.toString().trim()
            if (sceneName.length > 20) {
                sceneName = sceneName.substring(0, 20).trim()
            }
            scenesName = sceneName
            transitionTime = this@ZigbeeSceneAddFragment.transitionTime.toString()
            if (this@ZigbeeSceneAddFragment.isAdd) {
                config = SceneAddModel.Config(
                    binding.isFavorite.isSelected,
                    "default:${sceneIconIndex}", "SCENE",
                    (System.currentTimeMillis() / 1000).toString()
                )
            } else {
                // In edit mode the previous config is kept in oldConfig before a fresh one is
                // built from the current favorite state, icon and time.
                oldConfig = config
                config = SceneAddModel.Config(
                    binding.isFavorite.isSelected,
                    "default:${sceneIconIndex}",
                    "SCENE",
                    (System.currentTimeMillis() / 1000).toString()
                )
            }
        }
        // New and edited scenes are both sent with addScene. The reply comes back as a SceneAdd
        // event.
        if (isAdd) {
            MyConfig.messageSend.addScene(sceneAddModel!!)
        } else {
            MyConfig.messageSend.addScene(sceneAddModel!!)
        }
    }

    private fun initSceneDetailView() {
        // EventBus delivers on the posting thread, so the view updates are moved to the main
        // dispatcher.
        lifecycleScope.launch(Dispatchers.Main) {
            sceneAddModel?.run {
                sceneIconIndex = (config?.img ?: "default:0").split(":")[1].toInt()
                binding.sceneIcon.setImageResource(R.mipmap.ic_add_scene_0 + sceneIconIndex)
                // Both device lists are replaced with the detail's sub-devices, so tempSubDevices
                // starts equal to what the gateway reported.
                this@ZigbeeSceneAddFragment.subDevices.clear()
                this@ZigbeeSceneAddFragment.subDevices.addAll(sceneAddModel!!.subDevices)
                tempSubDevices.clear()
                tempSubDevices.addAll(sceneAddModel!!.subDevices)
                adapter.setList(this@ZigbeeSceneAddFragment.subDevices)
                binding.isFavorite.isSelected = (sceneAddModel?.config?.isFavorite
                    ?: false)
                this@ZigbeeSceneAddFragment.isFavorite = binding.isFavorite.isSelected
                // A null or empty transition or delay string becomes 0, and "15" becomes 15.
                this@ZigbeeSceneAddFragment.transitionTime = sceneAddModel!!.transitionTime?.let {
                    if (it.isNotEmpty()) {
                        it.toInt()
                    } else {
                        0
                    }
                } ?: 0
                this@ZigbeeSceneAddFragment.delay =
                    sceneAddModel!!.delay?.let { if (it.isNotEmpty()) it.toInt() else 0 } ?: 0
                binding.transitionTime.text = setTimeText(this@ZigbeeSceneAddFragment.transitionTime)
            }

        }
    }


    @Subscribe
    fun getSceneEvent(event: SceneEvent) {
        when (event.msg) {
            "SceneDetail" -> {
                // Replies for other scenes are ignored.
                if (event.sceneAdd?.sceneIdentifier == sceneId) {
                    sceneAddModel = event.sceneAdd
                    initSceneDetailView()
                }
            }
            "SceneAdd" -> {
                // Replies that arrive while the screen is hidden are dropped, along with their
                // timeout handling.
                if (!this@ZigbeeSceneAddFragment.isVisible) {
                    return
                }
                if (event.sceneId != sceneAddModel?.sceneIdentifier) {
                    return
                }
                // Any reply for this scene ends the save timeout.
                handler.removeMessages(TIMEOUT)
                if (event.code == 200) {
                    lifecycleScope.launch(block = SceneAddRefresh())

                    this.sceneAddModel?.run {
                        handler.removeMessages(TIMEOUT)
                        handler.sendEmptyMessage(DISMISS_PROGRESS)
                        // On success the scene is added to SceneManager as enabled and stopped,
                        // using the saved name and config.
                        SceneManager.add(
                            Scene(
                                this.sceneIdentifier, "true", this.scenesName,
                                Scene.SceneStatus.status_stoped,
                                this.config
                            )
                        )
                    }

                    // A non-empty errorList means only part of the scene was applied. A
                    // non-cancelable dialog then waits for the user instead of closing the
                    // activity.
                    if (event.errorList.isNotEmpty()) {

                        lifecycleScope.launch(Dispatchers.Main) {
                            oneChooseDialog = OneChooseDialog(
                                getString(
                                    if (isAdd)
                                        R.string.add_scene_part_success_tip
                                    else
                                        R.string.update_scene_part_success_tip
                                ), getString(R.string.ok)
                            )
                            oneChooseDialog?.setCancelable(false)
                            oneChooseDialog?.show(parentFragmentManager, "")
                            oneChooseDialog?.setListener(AddSceneDialogListener(this@ZigbeeSceneAddFragment))
                        }
                    } else {
                        // A full success posts a bare SceneEvent and closes the activity.
                        EventBus.getDefault().post(SceneEvent())
                        activity?.finish()
                    }
                } else {
                    lifecycleScope.launch(Dispatchers.Main) {
                        dismissProgress()
                        ExcuteDialog(
                            context,
                            getString(R.string.failed), R.mipmap.failed
                        ).show()
                        // On a failure code the held scene's name is restored for edits.
                        resetData()
                    }
                }
            }

            "SceneDelete" -> {
                // Compared with the model's identifier, so in edit mode a delete reply only counts
                // once the scene detail has loaded.
                if (event.sceneId != this.sceneAddModel?.sceneIdentifier) {
                    return
                }
                // Any reply for this scene ends the delete timeout.
                handler.removeMessages(delete_timeout)
                println("deletescene  event.cod" + event.code)
                if (event.code == 200) {
                    // A full delete removes the scene from SceneManager, posts SceneListUpdate
                    // with its id, and closes the activity.
                    if (event.handleSuccess) {
                        SceneManager.removeScene(sceneId)
                        handler.sendEmptyMessage(DISMISS_PROGRESS)
                        handler.removeMessages(delete_timeout)
                        EventBus.getDefault().post(SceneEvent(sceneId, type = "SceneListUpdate"))
                        activity?.finish()
                    } else {
                        // The progress ends on any partial result.
                        handler.sendEmptyMessage(DISMISS_PROGRESS)
                        if (isVisible) {
                            if (event.errorList.isNotEmpty()) {
                                // Devices that were deleted successfully leave both lists. The
                                // rest stay listed behind the partial-success dialog.
                                tempSubDevices.removeAll(event.succList)
                                subDevices.removeAll(event.succList)
                                lifecycleScope.launch(Dispatchers.Main) {
                                    adapter.notifyDataSetChanged()
                                    oneChooseDialog = OneChooseDialog(
                                        getString(
                                            R.string.delete_scene_part_success_tip
                                        ), getString(R.string.ok)
                                    )
                                    oneChooseDialog?.setCancelable(false)
                                    oneChooseDialog?.show(parentFragmentManager, "")
                                    oneChooseDialog?.setListener(
                                        DeleteSceneDialogListener(this@ZigbeeSceneAddFragment)
                                    )

                                }
                            }
                        }
                    }
                } else {
                    println("deletescene")
                    // A failure code always ends the progress. The failed dialog only shows while
                    // the screen is visible.
                    lifecycleScope.launch(Dispatchers.Main) {
                        dismissProgress()
                        if (isVisible) {
                            dismissProgress()
                            ExcuteDialog(
                                context,
                                getString(R.string.failed), R.mipmap.failed
                            ).show()
                        }
                    }
                }

            }
        }
    }


    @Subscribe
    fun getSceneDeviceEvent(event: SceneDeviceEvent) {
        LogUtils.print("SceneDeviceEvent ${event.msg}->${event.deviceId}")
        when (event.msg) {
            "SceneDeviceDelete" -> {
                (sceneAddModel ?: return).run {
                    // A removed device leaves all three lists: the loaded copy, the adapter list
                    // and the model's list. Only the first matching id is removed from each.
                    tempSubDevices.remove(event.deviceId)
                    this@ZigbeeSceneAddFragment.subDevices.remove(event.deviceId)
                    this.subDevices.remove(event.deviceId)
                    adapter.notifyDataSetChanged()
                }
            }
            "SceneDeviceAdd" -> {
                (sceneAddModel ?: return).run {
                    // An added device goes into the model and the adapter list but not into
                    // tempSubDevices.
                    this.subDevices.add(event.deviceId)
                    this@ZigbeeSceneAddFragment.subDevices.add(event.deviceId)
                    adapter.notifyDataSetChanged()
                }

            }
            "SceneDeviceEdit" -> {
                (sceneAddModel ?: return).run {

                }

            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // Clears pending timeouts so none of them fires against a destroyed view.
        handler.removeCallbacksAndMessages(null)
    }

    private fun setTimeText(delay: Int): String {
        // The pattern drops trailing zeros, so 10 is shown as 1 and 15 as 1.5.
        val df = DecimalFormat("###.##")
        val time = (df.format(delay * 0.1f) + getString(R.string.second_abb))
        return time
    }
}
