/*
 * initData subscribes to events and asks the gateway for devices, scenes and groups. initView
 * binds four grids to lists this screen owns and fills them from SceneManager and GroupManager.
 * After that, every scene or room event rebuilds those lists from the same caches instead of
 * reading the event's contents. Taps either call a scene or open SmartActivity or RoomActivity
 * with extras that say whether to add or edit. CloseEvent stops MQTT and finishes the screen.
 */
package com.lorralix.meribee.rootview

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.lorralix.meribee.BaseToolBarActivity
import com.lorralix.meribee.MyApplication
import com.lorralix.meribee.R
import com.lorralix.meribee.adapter.HomeScenesAdapter
import com.lorralix.meribee.adapter.RoomAdapter
import com.lorralix.meribee.adapter.SmartAdapter
import com.lorralix.meribee.bean.GroupManager
import com.lorralix.meribee.bean.MyConfig
import com.lorralix.meribee.bean.SceneManager
import com.lorralix.meribee.bean.mqttpub.SceneAddModel
import com.lorralix.meribee.bean.mqttsub.GroupGetAllResponse
import com.lorralix.meribee.bean.mqttsub.Scene
import com.lorralix.meribee.bean.mqttsub.SceneStatusNotify
import com.lorralix.meribee.event.CloseEvent
import com.lorralix.meribee.event.FinishToHomeEvent
import com.lorralix.meribee.event.GroupEvent
import com.lorralix.meribee.event.RoomEvent
import com.lorralix.meribee.event.SceneEvent
import com.lorralix.meribee.rootview.meview.DevicesActivity
import com.lorralix.meribee.rootview.meview.SensorsActivity
import com.lorralix.meribee.rootview.meview.SwitchesActivity
import com.lorralix.meribee.rootview.meview.UserActivity
import com.lorralix.meribee.rootview.roomview.RoomActivity
import com.lorralix.meribee.rootview.smartview.SmartActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The main screen once a gateway is connected (MyConfig.messageSend and the MQTT session are set up
 * by the screen that started it). It asks the gateway for all devices, scenes and rooms and lists
 * the favourite and Zigbee scenes, the rooms, the repeaters and the automations, with entries to the
 * device, sensor and switch lists and the profile.
 */
class RootActivity : BaseToolBarActivity() {
    /**
     * These lists are cleared and refilled in place by refreshScenes and refreshRooms, and the
     * click handlers index them by adapter position. Each one must therefore stay the same list
     * object its adapter was built with.
     */
    private val homeScenes = ArrayList<Scene>()
    private val rooms = ArrayList<GroupGetAllResponse.Group>()
    private val repeaters = ArrayList<Scene>()
    private val autos = ArrayList<Scene>()
    /**
     * Assigned in initView. Both refresh methods notify these adapters, so no refresh may run
     * before initView has set them.
     */
    lateinit var scenesAdapter: HomeScenesAdapter
    lateinit var roomAdapter: RoomAdapter
    lateinit var repeaterAdapter: SmartAdapter
    lateinit var autoAdapter: SmartAdapter

    override fun initRootView() {
        super.initRootView()
        setContentView(R.layout.activity_root)
    }

    override fun initData() {
        super.initData()
        // Subscribed before asking, so a reply handled while initView runs still reaches the lists
        // (BaseActivity would register only after initView; MAIN subscribers wait for onCreate).
        EventBus.getDefault().register(this)
        MyConfig.messageSend.getAllDevices()
        MyConfig.messageSend.getAllScenes()
        MyConfig.messageSend.getAllGroup()
    }

    override fun initView() {
        super.initView()
        // Falls back to the gateway id when there is no gateway bean or the bean has no name.
        findViewById<TextView>(R.id.gatewayName).text =
            MyConfig.currentGatewayBean?.name ?: MyConfig.current_gateway_id

        scenesAdapter = HomeScenesAdapter(R.layout.item_home_scene, homeScenes)
        // Home scenes use three columns, rooms use one, and repeaters and automations use two
        // each.
        setList(R.id.scenesRcv, scenesAdapter, 3)
        // A tap calls the scene through messageSend by its identifier. Opening the editor needs a
        // long press.
        scenesAdapter.setOnItemClickListener { _, _, position ->
            MyConfig.messageSend.callScene(homeScenes[position].sceneIdentifier)
        }
        scenesAdapter.setOnItemLongClickListener { _, _, position ->
            val scene = homeScenes[position]
            // The editor type is 2 for a Zigbee scene and 0 otherwise, since every other home
            // entry is a favourite repeater. Returning true marks the long press as handled.
            toSmart(if (isZigbeeScene(scene)) 2 else 0, scene)
            true
        }
        roomAdapter = RoomAdapter(R.layout.item_room, rooms)
        setList(R.id.roomsRcv, roomAdapter, 1)
        roomAdapter.setOnItemClickListener { _, _, position ->
            toRoom(false, rooms[position].groupIdentifier)
        }
        repeaterAdapter = SmartAdapter(R.layout.item_smart, repeaters, true)
        setList(R.id.repeatersRcv, repeaterAdapter, 2)
        repeaterAdapter.setOnItemClickListener { _, _, position -> toSmart(0, repeaters[position]) }
        autoAdapter = SmartAdapter(R.layout.item_smart, autos, false)
        setList(R.id.autosRcv, autoAdapter, 2)
        autoAdapter.setOnItemClickListener { _, _, position -> toSmart(1, autos[position]) }

        // Each add entry passes a null scene or group id, so the editor opens with isAdd set to
        // true.
        findViewById<TextView>(R.id.addRoom).setOnClickListener { toRoom(true, null) }
        findViewById<TextView>(R.id.addRepeater).setOnClickListener { toSmart(0, null) }
        findViewById<TextView>(R.id.addAuto).setOnClickListener { toSmart(1, null) }
        findViewById<TextView>(R.id.addZigbeeScene).setOnClickListener { toSmart(2, null) }
        findViewById<TextView>(R.id.devicesEntry).setOnClickListener { open(DevicesActivity::class.java) }
        findViewById<TextView>(R.id.sensorsEntry).setOnClickListener { open(SensorsActivity::class.java) }
        findViewById<TextView>(R.id.switchesEntry).setOnClickListener { open(SwitchesActivity::class.java) }
        findViewById<TextView>(R.id.userEntry).setOnClickListener { open(UserActivity::class.java) }

        // Shows whatever the caches already hold before the gateway replies. This call must come
        // after all four adapters exist, because both refreshes notify them.
        refreshScenes()
        refreshRooms()
    }

    // Back from an editor (SmartActivity, RoomActivity): the gateway's scene list may have changed.
    override fun onRestart() {
        super.onRestart()
        MyConfig.messageSend.getAllScenes()
    }

    private fun setList(id: Int, adapter: RecyclerView.Adapter<*>, columns: Int) {
        val rcv = findViewById<RecyclerView>(id)
        rcv.layoutManager = GridLayoutManager(this, columns)
        rcv.isNestedScrollingEnabled = false
        rcv.adapter = adapter
    }

    private fun open(cls: Class<*>) {
        startActivity(Intent(this, cls))
    }

    private fun toRoom(isAdd: Boolean, groupId: String?) {
        val intent = Intent(this, RoomActivity::class.java)
        intent.putExtra("isAdd", isAdd)
        // groupId is null when a room is being added.
        intent.putExtra("groupId", groupId)
        startActivity(intent)
    }

    /** type: 0 repeater, 1 automation, 2 Zigbee scene; a null scene adds a new one. */
    private fun toSmart(type: Int, scene: Scene?) {
        val intent = Intent(this, SmartActivity::class.java)
        intent.putExtra("isAdd", scene == null)
        intent.putExtra("type", type)
        // The scene is sent as Gson JSON, so the editor receives a copy rather than the cached
        // object. A new scene has no "scene" extra.
        if (scene != null) intent.putExtra("scene", Gson().toJson(scene))
        startActivity(intent)
    }

    /**
     * Either test is enough: the identifier prefix, or a config of type_scene. A scene without a
     * config can count as Zigbee only by its prefix.
     */
    private fun isZigbeeScene(scene: Scene) =
        scene.sceneIdentifier.startsWith(SceneAddModel.Zigbee_Scene_Default) ||
            scene.config?.type == SceneAddModel.ConfigType.type_scene

    /** Zigbee scenes and favourite repeaters on the home list; repeaters and automations below. */
    private fun refreshScenes() {
        homeScenes.clear()
        repeaters.clear()
        autos.clear()
        // The when checks the Zigbee test first, so a prefixed scene goes home even if its config
        // says type_auto. For example, a Zigbee scene, an automation and a favourite repeater give
        // homeScenes 2 entries, autos 1 and repeaters 1.
        SceneManager.getAllScenes().forEach { scene ->
            when {
                isZigbeeScene(scene) -> homeScenes.add(scene)
                scene.config?.type == SceneAddModel.ConfigType.type_auto -> autos.add(scene)
                else -> {
                    repeaters.add(scene)
                    // A favourite repeater is listed twice, once on the home grid and once among
                    // the repeaters. A null config counts as not favourite.
                    if (scene.config?.isFavorite == true) homeScenes.add(scene)
                }
            }
        }
        scenesAdapter.notifyDataSetChanged()
        repeaterAdapter.notifyDataSetChanged()
        autoAdapter.notifyDataSetChanged()
    }

    private fun refreshRooms() {
        rooms.clear()
        // The room order follows GroupManager.getAllGroups.
        rooms.addAll(GroupManager.getAllGroups())
        roomAdapter.notifyDataSetChanged()
    }

    /**
     * Any SceneEvent, whatever its msg or success flag, triggers a full rebuild from SceneManager;
     * none of the event's fields are read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getSceneEvent(event: SceneEvent) {
        refreshScenes()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getSceneStatus(event: SceneStatusNotify) {
        // The new status is written into the cached scene so the rebuild shows it. If getScene
        // finds nothing, only the rebuild happens.
        SceneManager.getScene(event.sceneIdentifier ?: "")?.sceneStatus = event.sceneStatus
        refreshScenes()
    }

    /**
     * GroupEvent here, and RoomEvent below, both rebuild the rooms from GroupManager without
     * reading msg or roomId.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getGroupEvent(event: GroupEvent) {
        refreshRooms()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getRoomEvent(event: RoomEvent) {
        refreshRooms()
    }

    // The home screen is where FinishToHomeEvent leads, so it stays open.
    override fun finishToHome(event: FinishToHomeEvent) {
    }

    // Logout and account deletion close every screen; the gateway session ends with this one.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getCloseEvent(event: CloseEvent) {
        MyApplication.application.stopMqttConnect()
        finish()
    }
}
