package com.lorralix.meribee.utils

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.lorralix.meribee.bean.mqttpub.BindDeviceReply
import com.lorralix.meribee.bean.mqttpub.DeviceService
import com.lorralix.meribee.bean.mqttpub.GroupCreate
import com.lorralix.meribee.bean.mqttpub.PropertySet
import com.lorralix.meribee.bean.mqttpub.SceneAddModel
import com.lorralix.meribee.listeners.MqttListenerImp
import com.lorralix.mqttpart.MqttManager

/**
 * The gateway protocol, defined here once (the gateway stand-in mirrors it).
 *
 * Topics: the app publishes requests to `meribee/<gw>/request`; a gateway answers on
 * `meribee/<gw>/reply` and reports on `meribee/<gw>/notify`; gateway state and role changes for the
 * user arrive on `meribee/user/<userId>/event` (GatewayMqttEvent, no method).
 *
 * Request: {"id": <MsgIdCreator id>, "method": "thing.xxx", "deviceID": <device or gateway id>,
 * "params": {...}}. A reply carries the same id, the method plus "_reply", "code" (200 = ok) and the
 * fields of its reply bean. A notify carries its own method.
 */
object MqttTopicUtils : MessageSend {
    const val TOPIC_ROOT = "meribee"
    const val REPLY_SUFFIX = "_reply"

    // requests the app sends
    const val METHOD_DEVICES_GET = "thing.subdevices.get"
    const val METHOD_TSL_GET = "thing.tsl.get"
    const val METHOD_PROPERTY_GET = "thing.property.get"
    const val METHOD_PROPERTY_SET = "thing.property.set"
    const val METHOD_SERVICE_SET = "thing.service.set"
    const val METHOD_CONFIG_SET = "thing.config.set"
    const val METHOD_TIMEZONE_SET = "thing.timezone.set"
    const val METHOD_SCENE_GET = "thing.scenes.get"
    const val METHOD_SCENE_ADD = "thing.scenes.download"
    const val METHOD_SCENE_DELETE = "thing.scenes.delete"
    const val METHOD_SCENE_CALL = "thing.scenes.call"
    const val METHOD_SCENE_STOP = "thing.scenes.stop"
    const val METHOD_SCENE_ENABLE = "thing.scenes.enable"
    const val METHOD_SCENE_DISABLE = "thing.scenes.disable"
    const val METHOD_SCENE_LIST = "thing.scenes.list"
    const val METHOD_GROUP_CREATE = "thing.group.create"
    const val METHOD_GROUP_DELETE = "thing.group.delete"
    const val METHOD_GROUP_ENUM = "thing.group.enum"
    const val METHOD_DEVICE_BIND_REPLY = "thing.subdevice.bind_reply"

    // other requests whose replies the app handles
    const val METHOD_CONFIG_GET = "thing.config.get"
    const val METHOD_GROUP_GET = "thing.group.get"
    const val METHOD_GROUP_SERVICE_SET = "thing.group.service.set"
    const val METHOD_GROUP_PROPERTY_SET = "thing.group.property.set"
    const val METHOD_GW_NAME_SET = "thing.gateway.name.set"
    const val METHOD_GW_VERSION_GET = "thing.gateway.version.get"
    const val METHOD_NETWORK_SET = "thing.network.set"
    const val METHOD_NETWORK_GET = "thing.network.get"
    const val METHOD_INTEGRATION_SET = "thing.integration.set"
    const val METHOD_INTEGRATION_GET = "thing.integration.get"
    const val METHOD_HOME_ASSISTANT_SET = "thing.homeassistant.set"
    const val METHOD_HOME_ASSISTANT_GET = "thing.homeassistant.get"
    const val METHOD_DEVICE_CONFIG_SET = "thing.subdevice.config.set"
    const val METHOD_DEVICE_ADD = "thing.subdevice.add"
    const val METHOD_INSTALL_CODE_SET = "thing.installcode.set"
    const val METHOD_ENERGY_GET = "thing.energy.get"
    const val METHOD_SERVICE_BIND = "thing.service.bind"
    const val METHOD_BIORHYTHM_GET = "thing.biorhythm.get"
    const val METHOD_BIORHYTHM_SET = "thing.biorhythm.set"

    // notifies a gateway sends on its own
    const val NOTIFY_PROPERTY_POST = "thing.event.property.post"
    const val NOTIFY_EVENT_POST = "thing.event.post"
    const val NOTIFY_DEVICE_ONLINE = "thing.subdevice.online"
    const val NOTIFY_DEVICE_LEAVE = "thing.subdevice.leave"
    const val NOTIFY_DEVICE_DELETE = "thing.subdevice.delete"
    const val NOTIFY_DEVICE_BIND = "thing.subdevice.bind"
    const val NOTIFY_SCENE_STATUS = "thing.scenes.status.notify"
    const val NOTIFY_GW_RESET = "thing.gateway.reset"
    const val NOTIFY_OTA = "thing.ota.progress"
    const val NOTIFY_INTEGRATION = "thing.integration.notify"

    fun reply(method: String) = method + REPLY_SUFFIX
    fun requestTopic(gatewayId: String) = "$TOPIC_ROOT/$gatewayId/request"
    fun replyTopic(gatewayId: String) = "$TOPIC_ROOT/$gatewayId/reply"
    fun notifyTopic(gatewayId: String) = "$TOPIC_ROOT/$gatewayId/notify"
    fun userEventTopic(userId: String) = "$TOPIC_ROOT/user/$userId/event"

    /** The current gateway. */
    var gatewayId: String = ""
    var userId: String = ""
    /** Further gateways reached through the current one. */
    var subGwIds: ArrayList<String> = arrayListOf()

    private val gson = Gson()
    private var subscribed = arrayOf<String>()

    private fun gateways(): List<String> = (listOf(gatewayId) + subGwIds).filter { it.isNotEmpty() }.distinct()

    @Synchronized
    fun subAll() {
        val topics = gateways().flatMap { listOf(replyTopic(it), notifyTopic(it)) }.toMutableList()
        if (userId.isNotEmpty()) topics.add(userEventTopic(userId))
        subscribed = topics.toTypedArray()
        MqttManager.subscribe(*subscribed)
    }

    /** Safe while disconnected: MqttManager then does nothing. */
    @Synchronized
    fun unSubAll() {
        if (subscribed.isEmpty()) return
        MqttManager.unsubscribe(*subscribed)
        subscribed = arrayOf()
    }

    /** Sends the listed device ids back to the parent gateway. */
    fun bindDevice(reply: BindDeviceReply, parentDeviceID: String) {
        send(METHOD_DEVICE_BIND_REPLY, parentDeviceID, gson.toJsonTree(reply), parentDeviceID)
    }

    /** Publishes one request and returns its message id. */
    private fun send(method: String, deviceID: String, params: JsonElement?, gateway: String? = null,
                     id: String = MsgIdCreator.getMsgId()): String {
        val json = JsonObject()
        json.addProperty("id", id)
        json.addProperty("method", method)
        json.addProperty("deviceID", deviceID)
        json.add("params", params ?: JsonObject())
        MqttManager.publish(requestTopic(if (gateway.isNullOrEmpty()) gatewayId else gateway), json.toString())
        return id
    }

    private fun params(vararg pairs: Pair<String, Any?>): JsonObject {
        val json = JsonObject()
        pairs.forEach { (key, value) -> json.add(key, gson.toJsonTree(value)) }
        return json
    }

    private fun serviceParams(service: DeviceService) =
        params("serviceIdentifier" to service.serviceIdentifier, "inputData" to service.inputData)

    override fun saveJson(identifier: String, config: Any) {
        send(METHOD_CONFIG_SET, gatewayId, params("identifier" to identifier, "data" to config))
    }

    /**
     * The id is kept in MqttListenerImp.getTslMsgId, whose match lets a TSL reply go on to read the
     * device's properties. All TSL requests of this app share that one id: get-all sends them 50 ms
     * apart and replies may come later, so a per-request id would let only the last reply through.
     * Replies to other clients' TSL requests still carry other ids and read nothing.
     */
    override fun getTsl(deviceID: String, id: String) {
        if (MqttListenerImp.getTslMsgId.isEmpty()) MqttListenerImp.getTslMsgId = MsgIdCreator.getMsgId()
        send(METHOD_TSL_GET, deviceID, null, id, MqttListenerImp.getTslMsgId)
    }

    override fun timezoneSet(timezoneId: String, id: String?) {
        send(METHOD_TIMEZONE_SET, if (id.isNullOrEmpty()) gatewayId else id, params("timezone" to timezoneId), id)
    }

    override fun setGetPropertyService(service: DeviceService, id: String) {
        send(METHOD_PROPERTY_GET, service.deviceID, serviceParams(service), id)
    }

    override fun setProperty(property: PropertySet, id: String) {
        send(METHOD_PROPERTY_SET, property.deviceID, property.params, id)
    }

    override fun setService(service: DeviceService, id: String) {
        send(METHOD_SERVICE_SET, service.deviceID, serviceParams(service), id)
    }

    override fun getSceneDetail(sceneIdentifier: String): String =
        send(METHOD_SCENE_GET, gatewayId, params("sceneIdentifier" to sceneIdentifier))

    /**
     * The model is the message itself (its own id, method and gateway deviceID at the top level).
     * A blank id or method, as left by a caller that overrode the defaults, is filled in.
     */
    override fun addScene(model: SceneAddModel?) {
        model ?: return
        val json = gson.toJsonTree(model).asJsonObject
        json.addProperty("method", METHOD_SCENE_ADD)
        // isNullOrEmpty: a model parsed by Gson from a reply may hold nulls despite its types
        if (model.id.isNullOrEmpty()) json.addProperty("id", MsgIdCreator.getMsgId())
        if (model.deviceID.isNullOrEmpty()) json.addProperty("deviceID", gatewayId)
        MqttManager.publish(requestTopic(gatewayId), json.toString())
    }

    override fun deleteScene(sceneIdentifier: String, devices: ArrayList<String>?) {
        send(METHOD_SCENE_DELETE, gatewayId,
            params("sceneIdentifier" to sceneIdentifier, "subDevices" to (devices ?: JsonArray())))
    }

    override fun callScene(sceneIdentifier: String) {
        send(METHOD_SCENE_CALL, gatewayId, params("sceneIdentifier" to sceneIdentifier))
    }

    override fun stopScene(sceneIdentifier: String) {
        send(METHOD_SCENE_STOP, gatewayId, params("sceneIdentifier" to sceneIdentifier))
    }

    override fun enableScene(sceneIdentifier: String) {
        send(METHOD_SCENE_ENABLE, gatewayId, params("sceneIdentifier" to sceneIdentifier))
    }

    override fun disableScene(sceneIdentifier: String) {
        send(METHOD_SCENE_DISABLE, gatewayId, params("sceneIdentifier" to sceneIdentifier))
    }

    /** Creates the group, or updates it when the identifier exists. */
    override fun addGroup(groupIdentifier: String, groupName: String, deviceIds: ArrayList<String>,
                          config: GroupCreate.Config): String =
        send(METHOD_GROUP_CREATE, gatewayId, params("groupIdentifier" to groupIdentifier,
            "groupName" to groupName, "subDevices" to deviceIds, "config" to config))

    override fun deleteGroup(groupIdentifier: String, config: GroupCreate.Config): String =
        send(METHOD_GROUP_DELETE, gatewayId, params("groupIdentifier" to groupIdentifier, "config" to config))

    override fun getAllGroup() {
        send(METHOD_GROUP_ENUM, gatewayId, null)
    }

    /** Asked of the current gateway and of each sub-gateway; each answers for its own devices. */
    override fun getAllDevices() {
        gateways().forEach { send(METHOD_DEVICES_GET, it, null, it) }
    }

    override fun getAllScenes() {
        send(METHOD_SCENE_LIST, gatewayId, null)
    }
}
