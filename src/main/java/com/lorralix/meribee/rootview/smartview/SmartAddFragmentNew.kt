/*
 * Drives the screen that creates or edits either a type 0 scene or a type 1 automation, building a
 * SceneAddModel and sending it to the current gateway through MyConfig.messageSend. The
 * SmartViewModel shared with the activity supplies isAdd and type and, when editing, the Scene
 * whose detail reply fills sceneAddModel. Child destinations reached through findNavController
 * report new or removed triggers, conditions and actions back as EventBus events, and each event
 * updates both the local lists and the model. getDatas flattens those lists into data, the
 * sectioned rows of SmartAddAdapter, which sit under a header view for name, icon, state, repeat,
 * delay, favorite and enable. Save, delete and detail replies arrive as SceneEvent, and handler
 * messages posted with an 8-second delay undo local edits and close the progress view when no
 * reply comes.
 */
package com.lorralix.meribee.rootview.smartview

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.google.gson.Gson
import com.lorralix.commonpart.dialogFragments.ChooseDialog
import com.lorralix.commonpart.dialogFragments.DialogClickListener
import com.lorralix.commonpart.dialogFragments.OneChooseDialog
import com.lorralix.commonpart.dialogs.ItemDialog
import com.lorralix.commonpart.utils.LogUtils
import com.lorralix.meribee.BaseFragment
import com.lorralix.meribee.R
import com.lorralix.meribee.adapter.SmartAddAdapter
import com.lorralix.meribee.bean.DeviceManager
import com.lorralix.meribee.bean.GroupManager
import com.lorralix.meribee.bean.MyConfig
import com.lorralix.meribee.bean.SceneManager
import com.lorralix.meribee.bean.SectionSmart
import com.lorralix.meribee.bean.mqttpub.Action
import com.lorralix.meribee.bean.mqttpub.Condition
import com.lorralix.meribee.bean.mqttpub.SceneAddModel
import com.lorralix.meribee.bean.mqttpub.SceneConfig
import com.lorralix.meribee.bean.mqttpub.Trigger
import com.lorralix.meribee.bean.mqttsub.Scene
import com.lorralix.meribee.bean.mqttsub.SceneStatusNotify
import com.lorralix.meribee.databinding.FragmentSmartAddNewBinding
import com.lorralix.meribee.event.ActionEvent
import com.lorralix.meribee.event.ConditionEvent
import com.lorralix.meribee.event.SceneEvent
import com.lorralix.meribee.event.TriggerEvent
import com.lorralix.meribee.gone
import com.lorralix.meribee.invisible
import com.lorralix.meribee.utils.ToastUtil
import com.lorralix.meribee.visible
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.UUID

/**
 * Must be hosted by SmartActivity, because initCreate casts activity to it to build and scope the
 * view model.
 */
class SmartAddFragmentNew : BaseFragment() {

    /**
     * 0 builds an action-only scene with a repeat count and a favorite flag. 1 builds an
     * automation with triggers, optional conditions, actions, a delay and an enable switch. Copied
     * from the view model in initCreate.
     */
    var type = 0
    /**
     * True when creating. It decides whether sceneId is a fresh UUID or the edited scene's
     * identifier, and whether the remove footer is added.
     */
    var isAdd = false
    lateinit var viewModel: SmartViewModel
    /**
     * Identifier used to match SceneDelete and SceneDetail replies and to send the delete, enable
     * and disable requests.
     */
    var sceneId: String = ""
    /**
     * Delay in seconds, as formatted by setTimeText; doSave sends it as a string.
     */
    var delay = 0
    lateinit var adapter: SmartAddAdapter<Any>
    /**
     * Local copies of the model's lists. getDatas reads these rather than sceneAddModel, so every
     * add or remove below changes both.
     */
    val conditions = ArrayList<Condition>()
    val actions = ArrayList<Action>()
    val triggers = ArrayList<Trigger>()
    /**
     * Section header rows; getDatas resets their names from string resources each time it runs.
     */
    val headTrigger = SectionSmart<Any>(isHeader = true)
    val headCondition = SectionSmart<Any>(isHeader = true)
    val headAction = SectionSmart<Any>(isHeader = true)
    /**
     * The payload that doSave sends. For an edit it stays null until the SceneDetail reply
     * arrives, and both Save rules need it non-null, so Save stays disabled until then.
     */
    var sceneAddModel: SceneAddModel? = null
    /**
     * Row list that the adapter holds by reference, so it is rebuilt in place and followed by a
     * notify call.
     */
    val data = ArrayList<SectionSmart<Any>>()
    var scene: Scene? = null
    var itemDialog: ItemDialog? = null
    var actionAddDialog: ItemDialog? = null
    var dialog: OneChooseDialog? = null
    var unknownDialog: ChooseDialog? = null
    lateinit var binding: FragmentSmartAddNewBinding
    /**
     * Config of the edited model, captured in doSave just before it is replaced, so that the
     * TIMEOUT message can restore it together with oldName.
     */
    var oldConfig: SceneAddModel.Config? = null
    var oldName: String = ""
    /**
     * Offset of the chosen icon from R.drawable.ic_scene0; doSave stores it in config img as
     * default:<index>.
     */
    var sceneIconIndex = 0

    lateinit var sceneIcon: ImageView
    lateinit var sceneName: EditText
    lateinit var enableIv: ImageView
    lateinit var delayText: TextView
    lateinit var repeatText: TextView
    lateinit var enableText: TextView
    lateinit var stateText: TextView
    lateinit var clear: ImageView
    lateinit var isFavoriteIv: ImageView
    lateinit var headView: View
    lateinit var rlState: View
    lateinit var delayLine: View
    lateinit var rlFavorite: View
    lateinit var rlRepeat: View
    lateinit var rlEnable: View
    lateinit var rlDelay: View

    /**
     * Local state of the enable switch; it is sent only for edits, through enableScene or
     * disableScene after addScene.
     */
    var isEnable = true
    var isFavorite = false
    /**
     * Message codes for handler. The infix calls evaluate left to right, so 1 shl 8 or 1 is 256 or
     * 1 = 257, and the four codes are 257 to 260.
     */
    private val TIMEOUT = 1 shl 8 or 1
    private val DISMISS_PROGRESS = 1 shl 8 or 2
    private val delete_timeout = 1 shl 8 or 3
    private val update_action_ui = 1 shl 8 or 4
    /**
     * Message id of the detail request sent from the scene observer; only the SceneDetail reply
     * carrying this id is applied.
     */
    var getSceneDetailMsgId = ""

    /**
     * Main-looper handler for timeouts. doSave and doDelete post TIMEOUT or delete_timeout with an
     * 8000 ms delay, and the matching SceneEvent removes the message before it fires. Returning
     * true marks every message as handled.
     */
    val handler: Handler = Handler(Looper.getMainLooper()) { msg ->
        when (msg.what) {
            TIMEOUT -> {
                dismissProgress()
                ToastUtil.showToast(R.string.gw_timeout)
                // Roll back the local changes of an edited scene
                if (!isAdd) {
                    scene?.scenesName = oldName
                    if (oldConfig != null) {
                        scene?.config = oldConfig
                    }
                }
            }
            DISMISS_PROGRESS -> {
                dismissProgress()
            }
            // The delete got no reply in time, so recovery_scene hands the current scene back to
            // SceneManager.add.
            delete_timeout -> {
                dismissProgress()
                ToastUtil.showToast(R.string.gw_timeout)
                recovery_scene()
            }
            update_action_ui -> {
            }
        }
        true
    }

    private fun recovery_scene() {
        SceneManager.add(scene)
    }

    /**
     * Launches SmartIconActivity from doSceneIcon. It is registered in a property initializer
     * because Activity Result launchers must be registered before the fragment is created.
     */
    val launcherBg: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == AppCompatActivity.RESULT_OK) {
                //RESULT_OK = -1 RESULT_CANCELED = 0;
                val data = result.data
                if (data != null) {
                    // The picked icon offset defaults to 0. For example, index 3 shows the
                    // drawable three resource IDs past ic_scene0, so the scene icon drawables need
                    // consecutive IDs.
                    val index = data.getIntExtra("index", 0)
                    sceneIcon.setImageResource(R.drawable.ic_scene0 + index)
                    sceneIconIndex = index
                    // A changed icon re-runs the Save rule for the current type, using the trimmed
                    // name.
                    if (type == 0) {
                        setSceneSaveEnable(sceneName.text.toString().trim().isNotEmpty())
                    } else {
                        setAutoSaveEnable(sceneName.text.toString().trim().isNotEmpty())
                    }
                }
            }
        }

    override fun initRootView(layoutInflater: LayoutInflater): View {
        binding = FragmentSmartAddNewBinding.inflate(layoutInflater)
        return binding.root
    }

    /**
     * Runs before initView. The view model is scoped to the hosting SmartActivity, so isAdd and
     * type are whatever that activity set.
     */
    override fun initCreate() {
        super.initCreate()
        initProgressBar()

        val factory =
            SmartViewModel.ModelFactory(activity as SmartActivity)
        viewModel = ViewModelProvider(activity as SmartActivity, factory)[SmartViewModel::class.java]
        isAdd = viewModel.isAdd
        type = viewModel.type
        // Registered here and unregistered in onDestroy, so the subscribe methods below receive
        // events for the whole life of the fragment.
        EventBus.getDefault().register(this)
        if (isAdd) {
            val gatewayId = MyConfig.current_gateway_id
            // A new scene gets a random identifier up front; getSceneEvent matches the SceneAdd
            // reply against it through sceneAddModel.sceneIdentifier.
            sceneId = UUID.randomUUID().toString()
            sceneAddModel = SceneAddModel(
                deviceID = gatewayId,
                sceneIdentifier = sceneId
            )
        } else {
            // Each emitted Scene sends a fresh detail request and records its message id, and the
            // reply fills sceneAddModel in getSceneEvent. initSceneView writes to header views, so
            // it relies on initView having bound them.
            viewModel.scene.observe(this) {
                sceneId = it.sceneIdentifier
                oldName = it.scenesName
                getSceneDetailMsgId = MyConfig.messageSend.getSceneDetail(it.sceneIdentifier)
                scene = it
                isEnable = it.scenesEnabled == "true"
                initSceneView(it)
            }
        }
        // A new type 0 scene starts as a favorite; initView copies this flag into the favorite
        // icon.
        if (type == 0 && isAdd) isFavorite = true
    }

    override fun onAnimationEnd(animation: Animation?) {
        super.onAnimationEnd(animation)
        LogUtils.print("SmartAddFragment onAnimationEnd")
    }

    override fun initData() {
        super.initData()
        LogUtils.print("SmartAddFragment initData")
        // The delay destination returns its value under the key delay; it is stored and shown as
        // seconds.
        setFragmentResultListener("delay") { key, bundle ->
            delay = bundle.getInt("delay")
            delayText.text = setTimeText(delay)
        }
        // At this point the lists are still empty, so the screen shows only section headers and
        // add rows until events or the detail reply fill them.
        getDatas()
    }

    /**
     * 数据整理
     */
    private fun getDatas() {
        // Each section is laid out as a header, then one SectionSmart with no item that acts as
        // the add row, then one row per item. For example, type 1 with two triggers, no conditions
        // and one action gives 4 + 2 + 3 = 9 rows.
        data.clear()
        if (type == 0) {
            headAction.name = getString(R.string.actionsLot)
            data.add(headAction)
            data.add(SectionSmart(smartType = SectionSmart.smartType_action))
            for (action in actions) {
                data.add(SectionSmart(action, smartType = SectionSmart.smartType_action))
            }
        } else {
            headTrigger.name = getString(R.string.`when`)
            data.add(headTrigger)
            data.add(SectionSmart(smartType = SectionSmart.smartType_trigger))
            for (trigger in triggers) {
                data.add(SectionSmart(trigger, smartType = SectionSmart.smartType_trigger))
            }
            headCondition.name = getString(R.string.and_optional)
            data.add(headCondition)
            data.add(SectionSmart(smartType = SectionSmart.smartType_condition))
            for (condition in conditions) {
                data.add(SectionSmart(condition, smartType = SectionSmart.smartType_condition))
            }
            headAction.name = getString(R.string.actionsLot)
            data.add(headAction)
            data.add(SectionSmart(smartType = SectionSmart.smartType_action))
            for (action in actions) {
                data.add(SectionSmart(action, smartType = SectionSmart.smartType_action))
            }
        }
    }

    /**
     * Fills the header from the observed Scene. A null config falls back to default:0, an empty
     * img gives 0, and default:4 gives offset 4; the text after the first colon must parse as an
     * integer.
     */
    private fun initSceneView(scene: Scene) {
        sceneName.setText(scene.scenesName)
        val img = scene.config?.img ?: "default:0"
        sceneIconIndex = if (img.isEmpty()) {
            0
        } else {
            img.split(":")[1].toInt()
        }
        sceneIcon.setImageResource(R.drawable.ic_scene0 + sceneIconIndex)
        enableText.setText(if (!isEnable) R.string.disabled else R.string.enabled)
        enableIv.isSelected = isEnable
    }

    /**
     * Builds the toolbar, the header view and the adapter, and wires every click handler. It runs
     * after initCreate, so isAdd, type, isFavorite and, for new scenes, sceneAddModel are already
     * set.
     */
    override fun initView() {
        super.initView()
        LogUtils.print("SmartAddFragment initView")
        initToolbar(binding.headView.toolBar)
        binding.headView.done.text = getString(R.string.save)
        binding.headView.done.setOnClickListener {
            doSave()
        }
        // The header is inflated without a parent and later given to the adapter as its header
        // view, so its children are looked up here rather than through binding.
        headView = View.inflate(context, R.layout.item_head_smart, null)
        delayText = headView.findViewById(R.id.delayText)
        enableText = headView.findViewById(R.id.enableText)
        stateText = headView.findViewById(R.id.stateText)
        repeatText = headView.findViewById(R.id.repeatText)
        sceneName = headView.findViewById(R.id.sceneName)
        sceneIcon = headView.findViewById(R.id.sceneIcon)
        enableIv = headView.findViewById(R.id.enableIv)
        clear = headView.findViewById(R.id.clear)
        isFavoriteIv = headView.findViewById(R.id.isFavorite)
        rlState = headView.findViewById(R.id.rlState)
        delayLine = headView.findViewById(R.id.delayLine)
        rlFavorite = headView.findViewById(R.id.rlFavorite)
        rlRepeat = headView.findViewById(R.id.rlRepeat)
        rlEnable = headView.findViewById(R.id.rlEnable)
        rlDelay = headView.findViewById(R.id.rlDelay)

        sceneIcon.setOnClickListener {
            doSceneIcon()
        }
        sceneIcon.setImageResource(R.drawable.ic_scene0 + sceneIconIndex)

        rlState.setOnClickListener {
            doState()
        }
        // Shows the cached status of the view model's scene; getSceneStatusNotify keeps this text
        // current.
        stateText.setText(
            if (viewModel.scene.value?.sceneStatus == "executing") R.string.executing
            else R.string.stopped
        )
        delayText.text = setTimeText(delay)


        // A new screen starts with Save disabled and with the state row and the clear button
        // hidden. Type 1 also hides the delay divider and the favorite row.
        if (isAdd) {
            gone(rlState)
            binding.headView.done.isEnabled = false
            invisible(clear)
            when (type) {
                0 -> {
                    binding.headView.title.setText(R.string.add_repeater)
                    isFavoriteIv.isSelected = isFavorite
                }
                1 -> {
                    binding.headView.title.setText(R.string.add_auto)
                    gone(delayLine)
                    gone(rlFavorite)
                }
            }
        } else {
            // Editing an automation also shows the enable switch with its current state.
            when (type) {
                0 -> {
                    binding.headView.title.setText(R.string.edit_repeater)
                    isFavoriteIv.isSelected = isFavorite
                }
                1 -> {
                    visible(rlEnable)
                    gone(rlFavorite)
                    binding.headView.title.setText(R.string.edit_auto)
                    enableIv.isSelected = isEnable
                    enableText.setText(if (isEnable) R.string.enabled else R.string.disabled)
                }
            }
        }

        sceneName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // A leading space clears the whole field, which fires this watcher again with empty
            // text. Otherwise the trimmed name is copied into both the Scene and the model, and
            // the Save rule for the type is re-run. For example, "Night " is stored as "Night".
            override fun afterTextChanged(s: Editable?) {
                when (type) {
                    0 -> {
                        if (s != null) {
                            if (s.isEmpty()) invisible(clear) else visible(clear)
                            if (s.startsWith(" ")) {
                                sceneName.setText("")
                            } else {
                                scene?.scenesName = s.trim().toString()
                                sceneAddModel?.scenesName = s.trim().toString()
                                setSceneSaveEnable(s.trim().isNotEmpty())
                            }
                        }
                    }
                    1 -> {
                        if (s != null) {
                            if (s.isEmpty()) invisible(clear) else visible(clear)
                            if (s.startsWith(" ")) {
                                sceneName.setText("")
                            } else {
                                scene?.scenesName = s.trim().toString()
                                sceneAddModel?.scenesName = s.trim().toString()
                                setAutoSaveEnable(s.trim().isNotEmpty())
                            }
                        }
                    }
                }
            }
        })
        // Copies the model's starting name into the field, which also runs the watcher above.
        sceneAddModel?.let {
            sceneName.setText(it.scenesName)
        }
        // Toggling favorite changes only the icon and isFavorite; doSave reads the icon's selected
        // state into the config.
        isFavoriteIv.setOnClickListener {
            it.isSelected = !it.isSelected
            isFavorite = it.isSelected
            setSceneSaveEnable(sceneName.text.toString().trim().isNotEmpty())
        }

        when (type) {
            0 -> {
                visible(rlRepeat)
                sceneAddModel?.let {
                    // Values from 1 to 65534 are shown as a count and 65535 as keep repeating; any
                    // other value leaves the text as laid out.
                    if (it.repeatCount in 1..65534) {
                        repeatText.text = it.repeatCount.toString()
                    } else if (it.repeatCount == 65535) {
                        repeatText.text = getString(R.string.keep_repeating)
                    }
                }
            }
            1 -> {
                visible(rlDelay)
            }
        }


        // The switch changes only local state. It is sent in doSave, and only when editing.
        enableIv.setOnClickListener {
            it.isSelected = !it.isSelected
            isEnable = it.isSelected
            if (isEnable) {
                enableText.setText(R.string.enabled)
            } else {
                enableText.setText(R.string.disabled)
            }
            if (type == 0) {
                setSceneSaveEnable(sceneName.text.toString().trim().isNotEmpty())
            } else {
                setAutoSaveEnable(sceneName.text.toString().trim().isNotEmpty())
            }
        }

        // The adapter receives data by reference, and the header view sits above all rows.
        adapter = SmartAddAdapter(R.layout.item_head2, R.layout.item_trigger_new, data)
        binding.actionRcv.adapter = adapter
        adapter.addHeaderView(headView)
        // Only an existing scene gets the remove footer, which calls doDelete.
        if (!isAdd) {
            val footView = View.inflate(context, R.layout.item_foot_delete, null)
            footView.findViewById<TextView>(R.id.deleteRoom).setText(R.string.remove)
            adapter.addFooterView(footView)
            footView.findViewById<TextView>(R.id.deleteRoom).setOnClickListener {
                doDelete()
            }
        }


        // The clicked position is used as an index into data. Header rows are ignored, a row whose
        // smart is null is a section's add row and opens the add flow, and any other row opens its
        // editor.
        adapter.setOnItemClickListener { _, _, position ->
            val smart = data[position]
            if (smart.isHeader) return@setOnItemClickListener
            when (smart.smartType) {
                SectionSmart.smartType_trigger -> {
                    if (smart.smart == null) {
                        doAddTrigger()
                    } else {
                        doEditTrigger(smart.smart as Trigger)
                    }
                }
                SectionSmart.smartType_condition -> {
                    if (smart.smart == null) {
                        doAddCondition()
                    } else {
                        conditionAdapterClick(position, smart.smart as Condition)
                    }
                }
                SectionSmart.smartType_action -> {
                    if (smart.smart == null) {
                        doAddAction()
                    } else {
                        actionAdapterClick(position, smart.smart as Action)
                    }
                }
            }
        }



        clear.setOnClickListener {
            sceneName.setText("")
        }


        // Passes the current repeat count, or 1 when there is no model; the result comes back
        // through the count listener set in onResume.
        rlRepeat.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("count", sceneAddModel?.repeatCount ?: 1)
            findNavController().navigate(R.id.repeatDest, bundle)
        }

        // The delay destination receives milliseconds, so 5 s becomes 5000, along with a delayType
        // of 2.
        rlDelay.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("delay", delay * 1000)
            bundle.putInt("delayType", 2)
            findNavController().navigate(R.id.delayDest, bundle)
        }
    }

    /**
     * Offers execute or stop for the edited scene, sending an empty identifier when scene is null.
     * An open item dialog is dismissed before a new one replaces it. The status text changes only
     * when a SceneStatusNotify arrives.
     */
    private fun doState() {
        val datas = ArrayList<String>()
        datas.add(getString(R.string.execute))
        datas.add(getString(R.string.stop))
        if (itemDialog != null && itemDialog!!.isShowing) itemDialog!!.dismiss()
        itemDialog = ItemDialog(context, datas, getString(R.string.change_state))
        itemDialog?.setListener(object : ItemDialog.ItemDialogListener {
            override fun onItemClick(position: Int, item: String) {
                if (item == getString(R.string.execute)) {
                    MyConfig.messageSend.callScene(scene?.sceneIdentifier ?: "")
                } else if (item == getString(R.string.stop)) {
                    MyConfig.messageSend.stopScene(scene?.sceneIdentifier ?: "")
                }
            }
        })
        itemDialog?.show()
    }

    /**
     * Hands the trigger to the edit destination through a static setter before navigating. A
     * device trigger passes its event or property identifier according to its method. A time
     * trigger opens the weekly editor when the third and fourth space-separated fields of time are
     * both *, and the daily editor otherwise, so time must be non-null with at least four fields.
     */
    private fun doEditTrigger(trigger: Trigger) {
        when (trigger.type) {
            "device" -> {
                DeviceTriggerSetFragment.setTrigger(trigger)
                val bundle = Bundle()
                when (trigger.method) {
                    Trigger.Method.event -> bundle.putString(
                        "serviceIdentifier",
                        trigger.event
                    )
                    Trigger.Method.property -> bundle.putString(
                        "serviceIdentifier",
                        trigger.propIdentifier
                    )
                }
                bundle.putBoolean("isAdd", false)
                bundle.putString("deviceId", trigger.deviceID)
                findNavController().navigate(R.id.editTriggerDest, bundle)
            }
            "time" -> {
                val bundle = Bundle()
                bundle.putBoolean("isAdd", false)
                bundle.putString("time", trigger.time)
                val times = trigger.time!!.split(" ")
                if (times[2] == "*" && times[3] == "*") {
                    SmartWeeklyFragment.setTrigger(trigger)
                    findNavController().navigate(R.id.editWeeklyDest, bundle)
                } else {
                    SmartDailyFragment.setTrigger(trigger)
                    findNavController().navigate(R.id.editDailyDest, bundle)
                }
            }
        }
    }


    /**
     * Asks for confirmation, then sends deleteScene with an 8 s delete_timeout. The SceneDelete
     * event cancels the timeout and closes the activity; on timeout the scene is re-added to
     * SceneManager.
     */
    private fun doDelete() {
        if (!ToastUtil.checkUserPermission()) {
            return
        }
        val hint =
            if (type == 0) getString(R.string.remove_repeater_tip) else getString(R.string.remove_auto_tip)
        val dialog =
            ChooseDialog(
                title = hint,
                ok = getString(R.string.remove),
                cancel = getString(R.string.cancel)
            )
        dialog.setListener(object : DialogClickListener() {
            override fun onOkClick() {
                super.onOkClick()
                handler.sendEmptyMessageDelayed(delete_timeout, 8000)
                showProgress()
                MyConfig.messageSend.deleteScene(sceneId, null)
            }
        })
        dialog.setOkBtnTextColor(resources.getColor(R.color.deleteColor, null))
        dialog.show(parentFragmentManager, "")
    }

    /**
     * Data index of the action row tapped last, set to -1 after the unknown-action dialog removes
     * that row.
     */
    var currentActionPosition = -1
    private fun doSceneIcon() {
        val intent = Intent(activity, SmartIconActivity::class.java)
        intent.putExtra("index", sceneIconIndex)
        launcherBg.launch(intent)
    }

    /**
     * Recorded on tap, so that the shared dialog listener can find the tapped action again.
     */
    var currentAction: Action? = null
    var currentCondition: Condition? = null
    var currentConfigScene: SceneConfig.Scene? = null
    var currentConditionPosition = -1

    private fun dismissUnknownDialog() {
        unknownDialog?.let {
            if (it.isVisible) it.dismiss()
        }
    }

    private fun showUnknownDialog() {
        unknownDialog?.let {
            if (!it.isVisible) it.show(parentFragmentManager, "")
        }
    }

    /**
     * Creates the unknown-action dialog on first use and attaches the shared listener. Later calls
     * dismiss the dialog if it is visible and show it again.
     */
    private fun showUnknown() {
        if (unknownDialog == null) {
            val dialog = ChooseDialog(
                getString(R.string.action_not_available),
                getString(R.string.remove),
                getString(R.string.cancel),
                context?.getColor(R.color.deleteColor)
            )
            unknownDialog = dialog
            dialog.show(parentFragmentManager, "")
            unknownDialog?.setListener(listener)
        } else {
            dismissUnknownDialog()
            showUnknownDialog()
        }
    }

    // Removes the tapped action whose target no longer exists
    val listener: DialogClickListener = object : DialogClickListener() {
        // Removes the tapped action from both lists and from data; the notifyItemRemoved position
        // adds one for the header view in front of the rows. The Save rule is re-run, since
        // removing the last action disables Save.
        override fun onOkClick() {
            super.onOkClick()
            actions.remove(currentAction)
            sceneAddModel?.actions?.remove(currentAction)
            data.removeAt(currentActionPosition)
            if (currentActionPosition != -1) {
                adapter.notifyItemRemoved(currentActionPosition + 1)
                currentActionPosition = -1
            }
            if (type == 0) {
                setSceneSaveEnable(sceneName.text.toString().trim().isNotEmpty())
            } else {
                setAutoSaveEnable(sceneName.text.toString().trim().isNotEmpty())
            }
        }
    }

    /**
     * Before opening an editor, checks that the action's group, scene or device still exists in
     * its manager; a missing target opens the unknown-action dialog instead. A device action
     * passes its service identifier when outType is service, and its property identifier
     * otherwise.
     */
    private fun actionAdapterClick(position: Int, action: Action) {
        currentActionPosition = position
        currentAction = action
        val bundle = Bundle()
        when (action.type) {
            "group" -> {
                if (GroupManager.getGroup(action.groupIdentifier ?: "") == null) {
                    showUnknown()
                    return
                }
                ZoneActionSetFragment.setAction(action)
                bundle.putString("serviceIdentifier", action.serviceIdentifier)
                bundle.putBoolean("isAdd", false)
                bundle.putString("zoneId", action.groupIdentifier)
                findNavController().navigate(R.id.editZoneActionDest, bundle)

            }
            "scenes" -> {
                if (SceneManager.getScene(action.sceneIdentifier ?: "") == null) {
                    showUnknown()
                    return
                }
                SceneActionSetFragment.setAction(action)
                bundle.putBoolean("isAdd", false)
                bundle.putString("sceneId", action.sceneIdentifier)
                findNavController().navigate(R.id.editSceneActionDest, bundle)
            }
            "device" -> {
                if (DeviceManager.getDevice(action.deviceID ?: "") == null) {
                    showUnknown()
                    return
                }
                DeviceActionSetFragment.setAction(action)
                if (action.outType == "service")
                    bundle.putString("serviceIdentifier", action.serviceIdentifier)
                else
                    bundle.putString("serviceIdentifier", action.propIdentifier)
                bundle.putBoolean("isAdd", false)
                bundle.putString("deviceId", action.deviceID)
                findNavController().navigate(R.id.editActionDest, bundle)
            }
        }
    }

    /**
     * Conditions always open DeviceConditionSetFragment; unlike actions, their device is not
     * checked for existence first.
     */
    private fun conditionAdapterClick(position: Int, condition: Condition) {
        currentConditionPosition = position
        currentCondition = condition
        val bundle = Bundle()
        DeviceConditionSetFragment.setCondition(condition)
        bundle.putString("serviceIdentifier", condition.propIdentifier)
        bundle.putBoolean("isAdd", false)
        bundle.putString("deviceId", condition.deviceID)
        findNavController().navigate(R.id.editConditionDest, bundle)
    }

    /**
     * Trigger source picker. Devices leads to device selection in trigger mode, and timer leads to
     * the timer destination.
     */
    private fun doAddTrigger() {
        val datas = ArrayList<String>()
        datas.add(getString(R.string.devices))
        datas.add(getString(R.string.timer))
        if (itemDialog != null && itemDialog!!.isShowing) itemDialog!!.dismiss()
        itemDialog = ItemDialog(context, datas, getString(R.string.add_trigger))
        itemDialog?.setListener(object : ItemDialog.ItemDialogListener {
            override fun onItemClick(position: Int, item: String) {
                if (item == getString(R.string.devices)) {
                    val bundle = Bundle()
                    bundle.putInt("smart", SmartOptions.SMART_TRIGGER)
                    findNavController().navigate(R.id.smartDeviceDest, bundle)
                } else if (item == getString(R.string.timer)) {
                    findNavController().navigate(R.id.smartTimersDest)
                }
            }
        })
        itemDialog?.show()
    }

    private fun doAddCondition() {
        val bundle = Bundle()
        bundle.putInt("smart", SmartOptions.SMART_CONDITION)
        findNavController().navigate(R.id.smartDeviceDest, bundle)
    }

    /**
     * The action source dialog is built once and reused, but its listener is replaced on every
     * call, and it is shown only if not already showing. All three choices pass SMART_ACTION.
     */
    private fun doAddAction() {
        if (actionAddDialog == null) {
            val datas = ArrayList<String>()
            datas.add(getString(R.string.devices))
            datas.add(getString(R.string.rooms))
            datas.add(getString(R.string.scenes))
            actionAddDialog = ItemDialog(context, datas, getString(R.string.add_action))
        }
        actionAddDialog?.setListener(object : ItemDialog.ItemDialogListener {
            override fun onItemClick(position: Int, item: String) {
                if (item == getString(R.string.devices)) {
                    val bundle = Bundle()
                    bundle.putInt("smart", SmartOptions.SMART_ACTION)
                    findNavController().navigate(R.id.smartDeviceDest, bundle)
                } else if (item == getString(R.string.rooms)) {
                    val bundle = Bundle()
                    bundle.putInt("smart", SmartOptions.SMART_ACTION)
                    findNavController().navigate(R.id.smartZoneDest, bundle)
                } else if (item == getString(R.string.scenes)) {

                    val bundle = Bundle()
                    bundle.putInt("smart", SmartOptions.SMART_ACTION)
                    findNavController().navigate(R.id.smartScenesDest, bundle)
                }
            }
        })
        if (actionAddDialog != null && !actionAddDialog!!.isShowing)
            actionAddDialog?.show()
    }

    /**
     * Automation Save rule: a model, a non-blank name, at least one action and at least one
     * trigger. Conditions are optional.
     */
    private fun setAutoSaveEnable(enable: Boolean) {
        binding.headView.done.isEnabled =
            if (sceneAddModel != null && enable && sceneAddModel!!.actions.isNotEmpty() && sceneAddModel!!.triggers.isNotEmpty()) true else false
    }

    /**
     * Scene Save rule: a model, a non-blank name and at least one action.
     */
    private fun setSceneSaveEnable(enable: Boolean) {
        binding.headView.done.isEnabled =
            if (sceneAddModel != null && enable && sceneAddModel!!.actions.isNotEmpty()) true else false
    }


    /**
     * Sends both new and edited scenes through addScene. The TIMEOUT message is posted before
     * sending and is removed by the SceneAdd reply.
     */
    private fun doSave() {
        if (!ToastUtil.checkUserPermission()) {
            return
        }
        handler.sendEmptyMessageDelayed(TIMEOUT, 8000)
        showProgress()
        sceneAddModel?.let {
            // Names longer than 20 characters are cut to 20 and trimmed again; for example, a
            // 25-character name whose 20th character is a space keeps 19.
            var name = sceneName.text.toString().trim()
            if (name.length > 20) {
                name = name.substring(0, 20).trim()
            }
            it.scenesName = name
            it.delay = delay.toString()
            it.deviceID = MyConfig.current_gateway_id
            // A new scene stamps create with the current Unix time in seconds. An edit keeps the
            // earlier create value and falls back to now only when that value is missing.
            if (isAdd) {
                val img: String = "default:$sceneIconIndex"
                val repeat = if (type == 0) "REPEATER" else "AUTO"
                val timeStamp =
                    (System.currentTimeMillis() / 1000).toString()
                it.config = SceneAddModel.Config(
                    isFavorite = isFavoriteIv.isSelected,
                    img = img,
                    type = repeat,
                    create = timeStamp
                )
            } else {
                // Saved so that TIMEOUT can put the previous config back on the Scene.
                oldConfig = it.config
                val img: String = "default:$sceneIconIndex"
                val repeat = if (type == 0) "REPEATER" else "AUTO"
                val timeStamp = oldConfig?.create
                    ?: (System.currentTimeMillis() / 1000).toString()
                it.config = SceneAddModel.Config(
                    isFavorite = isFavoriteIv.isSelected,
                    img = img,
                    type = repeat,
                    create = timeStamp
                )
            }
            val s = Gson().toJson(it)
            // The gateway rejects payloads larger than this
            if (s.toByteArray().size > 60000) {
                // An oversize payload is not sent; the pending timeout is cancelled and a dialog
                // is shown instead. The dialog object is created once, so its text is set by the
                // type at first creation.
                handler.removeMessages(TIMEOUT)
                dismissProgress()
                if (type == 0) {
                    if (dialog == null)
                        dialog =
                            OneChooseDialog(
                                getString(R.string.too_many_actions),
                                getString(R.string.ok),
                                resources.getColor(R.color.orange, null)
                            )
                    dialog?.show(parentFragmentManager, "")
                } else {
                    if (dialog == null)
                        dialog =
                            OneChooseDialog(
                                getString(R.string.too_many_actions_conditions),
                                getString(R.string.ok),
                                resources.getColor(R.color.orange, null)
                            )
                    dialog?.show(parentFragmentManager, "")
                }
            } else {
                MyConfig.messageSend.addScene(it)
                // The enable state is sent only for edits, after the save request.
                lifecycleScope.launch {
                    if (!isAdd) {
                        if (isEnable)
                            MyConfig.messageSend.enableScene(sceneId)
                        else
                            MyConfig.messageSend.disableScene(sceneId)
                    }
                }
            }
        }
    }

    /**
     * On the main thread, copies the detail reply into the local lists and the header, then
     * rebuilds data and refreshes the adapter. Type 0 takes only actions, favorite and repeat
     * count; type 1 also takes triggers and conditions.
     */
    private fun initSceneDetailView() {
        lifecycleScope.launch(Dispatchers.Main) {
            sceneAddModel?.let {
                val img: String = it.config?.img ?: "default:0"
                // img must hold a colon followed by an integer, so default:2 gives offset 2.
                sceneIconIndex = img.split(":")[1].toInt()
                sceneIcon.setImageResource(R.drawable.ic_scene0 + sceneIconIndex)
                // A null or empty delay becomes 0; any other value must parse as an integer number
                // of seconds.
                delay = if (it.delay.isNullOrEmpty()) 0 else it.delay.toInt()
                delayText.text = setTimeText(delay)
                actions.clear()
                actions.addAll(it.actions)
                if (type == 0) {
                    isFavoriteIv.isSelected = it.config?.isFavorite ?: false
                    isFavorite = isFavoriteIv.isSelected
                    if (it.repeatCount in 1..65534) {
                        repeatText.text = it.repeatCount.toString()
                    } else if (it.repeatCount == 65535) {
                        repeatText.text = getString(R.string.keep_repeating)
                    }
                } else if (type == 1) {
                    triggers.clear()
                    triggers.addAll(it.triggers)
                    conditions.clear()
                    conditions.addAll(it.conditions)
                }
                getDatas()
                adapter.notifyDataSetChanged()
            }
        }
    }

    // On the main thread: the detail reply, handled on an MQTT worker, could otherwise be matched
    // before getSceneDetailMsgId is assigned in the observer.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getSceneEvent(sceneEvent: SceneEvent) {
        when (sceneEvent.msg) {
            "SceneAdd" -> {
                // Only a successful reply for this model's identifier closes the screen; replies
                // for other scenes are ignored.
                if (sceneEvent.sceneId == sceneAddModel?.sceneIdentifier && sceneEvent.code == 200) {
                    lifecycleScope.launch {
                        // Tells other subscribers to refresh their scene list.
                        EventBus.getDefault().post(SceneEvent(sceneId = "", msg = "SceneListUpdate"))
                    }

                    if (sceneAddModel != null) {
                        handler.removeMessages(TIMEOUT)
                        handler.sendEmptyMessage(DISMISS_PROGRESS)
                        activity?.finish()
                    }
                }
            }

            "SceneDelete" -> {
                // Only a successful delete of this screen's scene is handled.
                if (sceneEvent.code != 200) return
                if (sceneEvent.sceneId != sceneId) return
                // The scene leaves the local cache before the list refresh is posted.
                SceneManager.removeScene(sceneId)

                handler.removeMessages(delete_timeout)
                handler.sendEmptyMessage(DISMISS_PROGRESS)

                EventBus.getDefault()
                    .post(SceneEvent(sceneId = sceneId, msg = "SceneListUpdate"))
                activity?.finish()
            }
            "SceneDetail" -> {
                // Both the scene id and the request's message id must match, so replies to other
                // detail requests are dropped.
                if (sceneEvent.sceneAdd?.sceneIdentifier == sceneId) {
                    if (getSceneDetailMsgId == sceneEvent.msgId) {
                        sceneAddModel = sceneEvent.sceneAdd
                        initSceneDetailView()
                    }
                }
            }
        }
    }

    /**
     * Uses the default thread mode, so it runs on the posting thread. A null action is ignored,
     * except for ActionAddMultiple, which carries its list in actions. Each change updates both
     * the local list and the model, then re-runs the Save rule.
     */
    @Subscribe
    fun getActionEvent(actionEvent: ActionEvent) {
        LogUtils.print("ActionEvent " + actionEvent.msg + "->" + actionEvent.action)
        if (actionEvent.action == null && actionEvent.msg != "ActionAddMultiple") return
        when (actionEvent.msg) {
            "ActionDelete" -> {
                actions.remove(actionEvent.action)
                sceneAddModel?.actions?.remove(actionEvent.action)
                if (type == 0) {
                    setSceneSaveEnable(sceneName.text.toString().trim().isNotEmpty())
                } else {
                    setAutoSaveEnable(sceneName.text.toString().trim().isNotEmpty())
                }
            }
            "ActionAdd" -> {
                actions.add(actionEvent.action!!)
                sceneAddModel?.actions?.add(actionEvent.action!!)
                if (type == 0) {
                    setSceneSaveEnable(sceneName.text.toString().trim().isNotEmpty())
                } else {
                    setAutoSaveEnable(sceneName.text.toString().trim().isNotEmpty())
                }
            }
            "ActionEdit" -> {

            }
            "ActionAddMultiple" -> {
                LogUtils.print("ActionEvent " + actionEvent.msg + "->" + actionEvent.actions)
                actions.addAll(actionEvent.actions ?: ArrayList())
                sceneAddModel?.actions?.addAll(actionEvent.actions ?: ArrayList())
                if (type == 0) {
                    setSceneSaveEnable(sceneName.text.toString().trim().isNotEmpty())
                } else {
                    setAutoSaveEnable(sceneName.text.toString().trim().isNotEmpty())
                }
            }
        }
    }

    /**
     * Conditions take part in neither Save rule, so nothing is re-checked here.
     */
    @Subscribe
    fun getConditionEvent(conditionEvent: ConditionEvent) {
        LogUtils.print("ConditionEvent " + conditionEvent.msg + "->" + conditionEvent.condition)
        if (conditionEvent.condition == null) return
        when (conditionEvent.msg) {
            "ConditionAdd" -> {
                conditions.add(conditionEvent.condition!!)
                sceneAddModel?.conditions?.add(conditionEvent.condition!!)
            }
            "ConditionEdit" -> {

            }
            "ConditionDelete" -> {
                conditions.remove(conditionEvent.condition!!)
                sceneAddModel?.conditions?.remove(conditionEvent.condition!!)
            }
        }
    }

    /**
     * Updates both trigger lists as getActionEvent does for actions; the re-check matters for type
     * 1, whose Save rule needs a trigger.
     */
    @Subscribe
    fun getTriggerEvent(triggerEvent: TriggerEvent) {
        LogUtils.print("TriggerEvent " + triggerEvent.msg + "->" + triggerEvent.trigger)
        if (triggerEvent.trigger == null) return
        when (triggerEvent.msg) {
            "TriggerDelete" -> {
                triggers.remove(triggerEvent.trigger!!)
                sceneAddModel?.triggers?.remove(triggerEvent.trigger!!)
                if (type == 0) {
                    setSceneSaveEnable(sceneName.text.toString().trim().isNotEmpty())
                } else {
                    setAutoSaveEnable(sceneName.text.toString().trim().isNotEmpty())
                }
            }
            "TriggerAdd" -> {
                triggers.add(triggerEvent.trigger!!)
                sceneAddModel?.triggers?.add(triggerEvent.trigger!!)
                if (type == 0) {
                    setSceneSaveEnable(sceneName.text.toString().trim().isNotEmpty())
                } else {
                    setAutoSaveEnable(sceneName.text.toString().trim().isNotEmpty())
                }
            }
            "TriggerEdit" -> {

            }
        }
    }

    /**
     * Registers the count result listener on every resume. The count is stored on the model even
     * when it falls outside the displayed ranges.
     */
    override fun onResume() {
        super.onResume()
        setFragmentResultListener("count") { key, bundle ->
            LogUtils.print("requestKey =" + key + " bundle=" + bundle.getInt("count"))
            val repeat = bundle.getInt("count")
            sceneAddModel?.repeatCount = repeat
            if (repeat in 1..65534) {
                repeatText.text = repeat.toString()
            } else if (repeat == 65535) {
                repeatText.text = getString(R.string.keep_repeating)
            }
        }
    }

    /**
     * Unregisters from EventBus, closes any open dialogs and drops pending handler messages, so no
     * timeout fires after the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        if (itemDialog != null && itemDialog!!.isShowing)
            itemDialog?.dismiss()
        if (dialog != null && dialog!!.isVisible)
            dialog?.dismiss()
        if (actionAddDialog != null && actionAddDialog!!.isShowing)
            actionAddDialog?.dismiss()

        handler.removeCallbacksAndMessages(null)
    }


    /**
     * Uses the default thread mode, so the text update is launched on the main dispatcher. Only
     * the status of the view model's scene is tracked.
     */
    @Subscribe
    fun getSceneStatusNotify(sceneStatusNotify: SceneStatusNotify) {
        if (viewModel.scene.value?.sceneIdentifier == sceneStatusNotify.sceneIdentifier) {
            viewModel.scene.value?.sceneStatus = sceneStatusNotify.sceneStatus
            lifecycleScope.launch(Dispatchers.Main) {
                stateText.setText(
                    if (viewModel.scene.value?.sceneStatus == "executing") R.string.executing
                    else R.string.stopped
                )
            }
        }
    }

    /**
     * Formats seconds as hours, minutes and seconds with the unit strings, leaving out leading
     * zero units, and 0 gives the no string. For example, 3725 gives 1 hour 2 minutes 5 seconds,
     * 75 gives 1 minute 15 seconds, and 120 gives 2 minutes 0 seconds.
     */
    private fun setTimeText(second: Int): String {
        val second_unit = getString(R.string.second_abb)
        val minute_unit = getString(R.string.minute_abb)
        val hour_unit = getString(R.string.hour_abb)
        val seconds = second % 60
        val totalMinutes = second / 60
        val minutes = totalMinutes % 60
        val hours = totalMinutes / 60
        if (hours == 0) {
            if (minutes == 0) {
                if (seconds == 0) {
                    return getString(R.string.no)
                }
                return "$seconds$second_unit"
            }
            return "$minutes$minute_unit $seconds$second_unit"
        }
        return "$hours$hour_unit $minutes$minute_unit $seconds$second_unit"
    }
}
