/*
 * Receives MQTT client callbacks, turns each gateway message into updates of the shared model
 * caches and EventBus posts, and sends follow-up requests through MyConfig.messageSend. The
 * connection callbacks subscribe or unsubscribe all topics and post a MqttConnectEvent state. Each
 * payload goes to messageArrivedJob on its own coroutine, which reads the JSON "method" and hands
 * the raw string to one handler; each handler then parses it again with Gson into its own bean.
 * Handlers share DeviceManager, TslManager, DevicePropertyManager, GroupManager and SceneManager
 * with the rest of the app. A device coming online or the full device list leads to TSL fetches,
 * and TSL replies lead to property reads limited to readable.
 */
package com.lorralix.meribee.listeners

import android.icu.util.TimeZone

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.lorralix.commonpart.utils.LogUtils
import com.lorralix.meribee.bean.DeviceManager
import com.lorralix.meribee.bean.DeviceProperty
import com.lorralix.meribee.bean.DevicePropertyManager
import com.lorralix.meribee.bean.GatewayMqttEvent
import com.lorralix.meribee.bean.GroupManager
import com.lorralix.meribee.bean.MyConfig
import com.lorralix.meribee.bean.SceneManager
import com.lorralix.meribee.bean.TslBean
import com.lorralix.meribee.bean.TslManager
import com.lorralix.meribee.bean.mqttpub.BindDeviceReply
import com.lorralix.meribee.bean.mqttpub.GatewayInfoGet
import com.lorralix.meribee.bean.mqttpub.TimezoneConfig
import com.lorralix.meribee.bean.mqttsub.AllScenes
import com.lorralix.meribee.bean.mqttsub.BaseSub
import com.lorralix.meribee.bean.mqttsub.BindDevice
import com.lorralix.meribee.bean.mqttsub.BiorhythmGetReply
import com.lorralix.meribee.bean.mqttsub.Device
import com.lorralix.meribee.bean.mqttsub.DeviceOnLine
import com.lorralix.meribee.bean.mqttsub.DeviceOut
import com.lorralix.meribee.bean.mqttsub.EnergyStatisticsResponse
import com.lorralix.meribee.bean.mqttsub.GatewayConfigResponse
import com.lorralix.meribee.bean.mqttsub.GetAllDeviceResponse
import com.lorralix.meribee.bean.mqttsub.GetAssistantResponse
import com.lorralix.meribee.bean.mqttsub.GetGwVersionResponse
import com.lorralix.meribee.bean.mqttsub.GetTslResponse
import com.lorralix.meribee.bean.mqttsub.GroupCreateResponse
import com.lorralix.meribee.bean.mqttsub.GroupGetAllResponse
import com.lorralix.meribee.bean.mqttsub.GroupGetOneResponse
import com.lorralix.meribee.bean.mqttsub.GroupPropertySetResponse
import com.lorralix.meribee.bean.mqttsub.GwIntegrationInfoResponse
import com.lorralix.meribee.bean.mqttsub.GwNameSetReply
import com.lorralix.meribee.bean.mqttsub.GwNetGetResponse
import com.lorralix.meribee.bean.mqttsub.OtaProgress
import com.lorralix.meribee.bean.mqttsub.PropertyGetResponse
import com.lorralix.meribee.bean.mqttsub.PropertyReportResponse
import com.lorralix.meribee.bean.mqttsub.SceneAddResponse
import com.lorralix.meribee.bean.mqttsub.SceneCallResponse
import com.lorralix.meribee.bean.mqttsub.SceneDetailResponse
import com.lorralix.meribee.bean.mqttsub.SceneStatusNotify
import com.lorralix.meribee.bean.mqttsub.ServiceReply
import com.lorralix.meribee.db.DataBase
import com.lorralix.meribee.event.AddReplyEvent
import com.lorralix.meribee.event.BiorhythmEvent
import com.lorralix.meribee.event.ConfigEvent
import com.lorralix.meribee.event.DeviceEvent
import com.lorralix.meribee.event.EnergyStatisticsEvent
import com.lorralix.meribee.event.EventPostEvent
import com.lorralix.meribee.event.GatewayEvent
import com.lorralix.meribee.event.GroupEvent
import com.lorralix.meribee.event.GwIntegrationEvent
import com.lorralix.meribee.event.HomeAssistantEvent
import com.lorralix.meribee.event.InstallCodeEvent
import com.lorralix.meribee.event.MqttConnectEvent
import com.lorralix.meribee.event.SceneEvent
import com.lorralix.meribee.event.ServiceSetReplyEvent
import com.lorralix.meribee.event.SwitchEvent
import com.lorralix.meribee.event.TslEvent
import com.lorralix.meribee.event.UserEvent
import com.lorralix.meribee.utils.DeviceServiceUtils
import com.lorralix.meribee.utils.MqttTopicUtils
import com.lorralix.meribee.utils.MqttTopicUtils.reply
import com.lorralix.mqttpart.MqttListener

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus

/**
 * A single object, so its state (readable, getTslMsgId) is shared by every message coroutine that
 * runs at the same time.
 */
object MqttListenerImp :MqttListener{
    /**
     * Property names the app asks a device to read back. Before a property-get request is built,
     * the "get" service's inputData is cut down to these names. For example, ["OnOff",
     * "SomeOther"] becomes ["OnOff"] because "SomeOther" is not listed. A name missing here is
     * never requested, even when the device's TSL offers it.
     */
    val readable = arrayListOf("OnOff", "StartUpOnOff",
        "OnOffTransitionTime", "CurrentLevel", "CurrentHue",
        "CurrentSaturation", "ColorTemperature", "ContactSwitchStatus",
        "IllumMeasuredValue", "OccupancyState", "MotionSensorIntrusionIndication",
        "RelativeHumidity", "BatteryPercentageRemaining", "TempMeasuredValue",
        "ThermostatLocalTemperature", "ThermostatOutdoorTemperature", "ThermostatSystemMode",
        "ThermostatOccupiedHeatingSetpoint", "ThermostatUnoccupiedHeatingSetpoint",
        "ThermostatTemperatureDisplayMode", "CurrentLiftPercentage", "CurrentTiltPercentage",
        "WindowCoveringType","ThermostatAwayMode",
        "ActivePower","CurrentSummationDelivered","BatteryVoltage",
        "ThermostatAntiFreezingTemperature","ThermostatBoostModeTime","ThermostatKeypadLockout",
        "ExternalSwitchType","FrequencyForPWM","DimmingCurve")

    override fun onSuccess() {

    }

    /**
     * Only posts the failure state; the exception itself is not logged or passed on.
     */
    override fun onFailure(exception: Throwable?) {
        LogUtils.print("mqtt onFailure")
        EventBus.getDefault().post(MqttConnectEvent(MqttConnectEvent.MQTT_CONNECT_FAIL))
    }

    /**
     * Drops every subscription before posting LOST, so that connectComplete can subscribe again
     * from a clean state.
     */
    override fun connectionLost(cause: Throwable?) {
        LogUtils.print("mqtt connectionLost")
        MqttTopicUtils.unSubAll()
        EventBus.getDefault().post(MqttConnectEvent(MqttConnectEvent.MQTT_CONNECT_LOST))
    }

    /**
     * A null payload is dropped here, so the handlers only ever see non-null text.
     */
    override fun messageArrived(topic: String?, payload: String?) {
        payload ?: return
        try {
            // GlobalScope.launch with no dispatcher runs on Dispatchers.Default, and each message
            // gets its own coroutine. Messages can therefore be handled at the same time and
            // finish out of arrival order, and a slow handler such as handleGetAllDevices does not
            // hold up the ones after it.
            GlobalScope.launch {
                messageArrivedJob(payload,topic)
            }
        } catch (e: Exception) {
            e.printStackTrace()

        }
    }

    override fun deliverComplete() {
    }

    /**
     * Runs on the first connect and on every reconnect, so subscribeAll must be able to run more
     * than once. CONNECTED is posted after the subscribe calls have been made.
     */
    override fun connectComplete(reconnect: Boolean, serverURI: String?) {
        println("mqtt connectComplete")
        MqttTopicUtils.subAll()
        EventBus.getDefault().post(MqttConnectEvent(MqttConnectEvent.MQTT_CONNECTED))
    }

    /**
     * Posts the bare BaseSub itself rather than wrapping it in an event, so subscribers must
     * listen for BaseSub. The same type is also posted by handleDeviceConfigReply.
     */
    private fun handleHomeAssistantSetReply(payload : String){
        val reply = Gson().fromJson(payload,BaseSub::class.java)
        EventBus.getDefault().post(reply)
    }

    private fun handleHomeAssistantReply(payload : String){
        val reply = Gson().fromJson(payload,GetAssistantResponse::class.java)
        EventBus.getDefault().post(HomeAssistantEvent(reply))
    }

    private fun handleGwNameSetReply(payload : String){
        val reply = Gson().fromJson(payload, GwNameSetReply::class.java)
        EventBus.getDefault().post(reply)
    }

    private fun handleDeviceConfigReply(payload : String){
        val reply = Gson().fromJson(payload,BaseSub::class.java)
        EventBus.getDefault().post(reply)

    }

    /**
     * The service-set and property-set replies for groups are parsed into the same bean and posted
     * unchanged. Subscribers cannot tell the two apart by type alone.
     */
    private fun handleGroupServiceReply(payload : String){
        val reply = Gson().fromJson(payload,GroupPropertySetResponse::class.java)
        EventBus.getDefault().post(reply)
    }

    private fun handleGroupPropertyReply(payload : String){
        val reply = Gson().fromJson(payload,GroupPropertySetResponse::class.java)
        EventBus.getDefault().post(reply)
    }

    private fun handleGroupGetReply(payload : String){
        val reply = Gson().fromJson(payload, GroupGetOneResponse::class.java)
        EventBus.getDefault().post(reply)
    }

    /**
     * Only a 200 reply fills GroupManager and posts "GroupGetAll"; any other code posts nothing,
     * so a waiting screen gets no failure event.
     */
    private fun handleGroupEnumReply(payload : String){
        val reply = Gson().fromJson(payload, GroupGetAllResponse::class.java)
        if (reply.code == 200){
            val list = reply.data.groups
            GroupManager.addAll(list)
            EventBus.getDefault().post(GroupEvent("GroupGetAll"))
        }
    }

    private fun handleGroupCreateReply(payload : String){
        val reply = Gson().fromJson(payload, GroupCreateResponse::class.java)
        EventBus.getDefault().post(reply)
    }

    private fun handleSummationDeliveredReply(payload : String){
        val reply = Gson().fromJson(payload,EnergyStatisticsResponse::class.java)
        EventBus.getDefault().post(EnergyStatisticsEvent(reply))
    }

    /**
     * Turns switch-binding replies into a SwitchEvent whose event name follows serviceIdentifier.
     * Any other identifier is ignored.
     */
    private fun handleServiceReply(payload:String){
        val reply = Gson().fromJson(payload, ServiceReply::class.java)
        when (reply.serviceIdentifier) {
            "BindRequest" -> {
                EventBus.getDefault().post(SwitchEvent(reply.deviceID,reply.code, arrayListOf(),reply.id,"SwitchBind"))
            }
            "UnbindRequest" -> {
                EventBus.getDefault().post(SwitchEvent(reply.deviceID,reply.code, arrayListOf(),reply.id,"SwitchUnbind"))
            }

            "BindTableRequest" -> {
                // Only a 200 reply reads data.BindedDevices, each element as a string. For any
                // other code the event carries an empty list together with that code.
                val data = reply.data
                val list = arrayListOf<String>()
                if (reply.code == 200){
                    data.get("BindedDevices").asJsonArray.forEach { jsonElement ->
                        list.add(jsonElement.asString)
                    }
                }
                EventBus.getDefault().post(SwitchEvent(reply.deviceID,reply.code, list,reply.id,"SwitchBoundIdsGet"))
            }
        }
    }

    private fun handleSceneStatusNotify(payload : String){
        val reply = Gson().fromJson(payload, SceneStatusNotify::class.java)
        EventBus.getDefault().post(reply)
    }

    private fun handleServiceSetReply(payload: String) {
        val reply = Gson().fromJson(payload, BaseSub::class.java)
        EventBus.getDefault().post(ServiceSetReplyEvent(reply.id,reply.code))
    }

    /**
     * Only a notice for the gateway in MyConfig.current_gateway_id is passed on. It is posted as a
     * successful integration event with no payload.
     */
    private fun handleMainNotify(payload:String){
        val bean = Gson().fromJson(payload,BaseSub::class.java)
        if (bean.deviceID == MyConfig.current_gateway_id){
            EventBus.getDefault().post(GwIntegrationEvent(null, true, bean.id, "GwIntegrationEvent_Notify"))
        }
    }

    /**
     * On success, a timezone-configured flag is stored on the gateway through saveJson under the
     * identifier "Timezone". A failed or code-less reply stores nothing and posts nothing.
     */
    private fun handleZoneSetReply(payload: String){
        val bean = Gson().fromJson(payload,BaseSub::class.java)
        if (bean.code != null && bean.code == 200){
            val config = TimezoneConfig(
                TimezoneConfig.Timezone(true))
            MyConfig.messageSend.saveJson("Timezone", config)
        }
    }


    private fun handleGwIntegrationSet(payload: String){
        val bean = Gson().fromJson(payload,BaseSub::class.java)
        // The null check comes first, so a reply with no code counts as a failure.
        val success = bean.code != null && bean.code == 200
        EventBus.getDefault().post(GwIntegrationEvent(null, success,  bean.id,event = "GwIntegrationEvent_SetInfo"))

    }

    private fun handleGwIntegration(payload:String){
        val reply = Gson().fromJson(payload,GwIntegrationInfoResponse::class.java)
        EventBus.getDefault().post(GwIntegrationEvent(reply, reply.code == 200,  reply.id,event = "GwIntegrationEvent_GetInfo"))
    }

    /**
     * The reply's data is read without checking code. A reply that lacks data throws here, and
     * that throw is caught and logged in messageArrivedJob.
     */
    private fun handleBiorhythmGetReply(payload:String){
        val reply = Gson().fromJson(payload,BiorhythmGetReply::class.java)
        EventBus.getDefault().post(BiorhythmEvent(reply.id,reply.deviceID,reply.code,reply.data.biorhythmJson,"BiorhythmGetEvent"))

    }

    /**
     * Missing fields are posted as "" and 0, so subscribers always get non-null values.
     */
    private fun handleBiorhythmSetReply(payload:String){
        val reply = Gson().fromJson(payload,BaseSub::class.java)
        EventBus.getDefault().post(BiorhythmEvent(reply.id,reply.deviceID?:"",reply.code?:0))
    }

    private fun handleEventPost(payload:String){
        val reply = Gson().fromJson(payload,BaseSub::class.java)
        EventBus.getDefault().post(EventPostEvent(reply.id,reply.deviceID?:"",reply.identifier?:""))
    }

    /**
     * Message id that handleTsl compares with each TSL reply; a property read is only sent for a
     * reply whose id equals it. Nothing in this object assigns it.
     */
    var getTslMsgId = ""
    private fun handleAddReply(payload:String){
        val reply = Gson().fromJson(payload,BaseSub::class.java)
        // A reply without a code is posted with code 6100 in its place.
        EventBus.getDefault().post(AddReplyEvent(reply.id,reply.code?:6100))
    }

    //安装码
    private fun handleInstallCode(payload: String){
        val reply = Gson().fromJson(payload,BaseSub::class.java)
        EventBus.getDefault().post(InstallCodeEvent(reply.id,reply.code == 200))

    }


    /**
     * Only a 200 reply is posted, with a null id or device replaced by "". A failed set produces
     * no event.
     */
    private fun handleNetworkSet(payload: String){
        val reply = Gson().fromJson(payload, BaseSub::class.java)
        if (reply.code != null && reply.code == 200){
            EventBus.getDefault().post(GatewayEvent(null,reply.id?:"",reply.deviceID?:"",false,"GatewayNetworkSet"))
        }
    }

    private fun handleNetworkGet(payload: String){
        val reply = Gson().fromJson(payload, GwNetGetResponse::class.java)
        if (reply.code == 200){
            EventBus.getDefault().post(reply)
        }
    }

    /**
     * 网关在线状态
     */
    private fun handleGwEvent(payload: String){
        // Only replies with a non-null "method" skip this handler, so any payload that has an
        // "event" key and no method lands here.
        val reply = Gson().fromJson(payload, GatewayMqttEvent::class.java)
        println("handleGwEvent-$reply")
        when (reply.event) {
            "GATEWAY_STATE" -> {
                // State changes of other gateways are ignored. A state other than "online" or
                // "offline" (ignoring case) is dropped without an event.
                if (reply.data.gatewayId == MqttTopicUtils.gatewayId) {
                    if ("online".equals(reply.data.state, true)) {
                        EventBus.getDefault().post(
                            GatewayEvent(
                                null,
                                null,
                                reply.data.gatewayId,
                                false,
                                "GatewayOnline"
                            )
                        )
                    } else if ("offline".equals(reply.data.state, true)) {
                        EventBus.getDefault().post(
                            GatewayEvent(
                                null,
                                null,
                                reply.data.gatewayId,
                                false,
                                "GatewayOffline"
                            )
                        )
                    }
                }
            }
            "GATEWAY_ROLE" -> {
                val gwId = reply.data.gatewayId
                // Returns from the whole handler, so role changes for other gateways post nothing.
                if (gwId != MqttTopicUtils.gatewayId) return

                when (reply.data.role) {
                    "owner" -> {
                        EventBus.getDefault().post(UserEvent("UserRoleBeOwner"))
                    }
                    "manager" -> {
                        EventBus.getDefault().post(UserEvent("UserRoleBeManager"))
                    }
                    "guest" -> {
                        EventBus.getDefault().post(UserEvent("UserRoleBeGuest"))
                    }
                    "removed" -> {
                        EventBus.getDefault().post(UserEvent("UserRemove"))
                    }
                }
            }
            "ACCOUNT_RESET" -> {
                //重置账户
                EventBus.getDefault().post(UserEvent("UserTokenRemove"))
            }
        }
    }

    /**
     * Unlike handleDeviceLeave there is no offline-only case: the device and its TSL are always
     * dropped from the caches. A missing deviceID becomes "", which is passed to the managers as
     * it is.
     */
    private fun handleDeviceDelete(payload : String) {
        val reply = Gson().fromJson(payload,BaseSub::class.java)
        DeviceManager.remove(reply.deviceID?:"")
        TslManager.remove(reply.deviceID?:"")
        // launch only schedules the property removal on the main thread, so the DeviceOut event
        // below can reach subscribers before the cached properties are gone.
        GlobalScope.launch(Dispatchers.Main) {
            deviceDeleteJob(reply)
        }

        EventBus.getDefault().post(DeviceEvent(reply.deviceID?:"",id = reply.id?:"",event = "DeviceOut"))
    }

    /**
     * Success and failure both use the event name "SceneExecuteSuccess"; only isSuccess tells them
     * apart.
     */
    private fun handleCallScene(payload : String){
        val reply = Gson().fromJson(payload, SceneCallResponse::class.java)
        if (reply.code == 200){
            EventBus.getDefault().post(SceneEvent(reply.sceneIdentifier?:"",isSuccess = true, msgId = reply.id, event = "SceneExecuteSuccess"))
        }else{
            EventBus.getDefault().post(SceneEvent(reply.sceneIdentifier?:"",isSuccess = false,msgId = reply.id,event = "SceneExecuteSuccess"))
        }
    }

    private fun handleDisableScene(payload : String) {
        val reply = Gson().fromJson(payload, SceneCallResponse::class.java)
        if (reply.code == 200){
            EventBus.getDefault().post(SceneEvent(sceneId = reply.sceneIdentifier, isSuccess = true, msgId =  reply.id, event =  "SceneDisable"))
        }else{
            EventBus.getDefault().post(SceneEvent(sceneId = reply.sceneIdentifier, isSuccess = false,msgId =  reply.id, event =  "SceneDisable"))
        }
    }

    private fun handleEnableScene(payload: String){
        val reply = Gson().fromJson(payload, SceneCallResponse::class.java)
        if (reply.code == 200){
            EventBus.getDefault().post(SceneEvent(reply.sceneIdentifier, isSuccess = true, msgId = reply.id, event = "SceneEnable"))
        }else{
            EventBus.getDefault().post(SceneEvent(reply.sceneIdentifier, isSuccess = false, msgId = reply.id, event = "SceneEnable"))
        }
    }

    /**
     * A property report carries each value wrapped as {"value": x}, unlike the plain values read
     * by handlePropertyService. Only keys listed in DeviceProperty.intProperties or
     * floatProperties are written, by reflection onto the field with the same name, and any other
     * key is skipped. For example, {"CurrentLevel": {"value": 128}} sets the field CurrentLevel to
     * 128 when that name is in intProperties.
     */
    private fun handlePropertyPost(payload : String){
        val reply = Gson().fromJson(payload, PropertyReportResponse::class.java)
        val params = reply.params
        val deviceProperty = DevicePropertyManager.getDeviceProperty(reply.deviceID)

        // An existing DeviceProperty is changed in place, so holders of that object see the new
        // values without a lookup.
        if (deviceProperty != null) {
            val cls = deviceProperty.javaClass
            params.keySet().forEach { key ->
                if (DeviceProperty.intProperties.contains(key)) {
                    // getDeclaredField throws when a listed name has no field of that exact name.
                    // The exception leaves the remaining keys unwritten and is caught in
                    // messageArrivedJob.
                    val field = cls.getDeclaredField(key)
                    val value = params.get(key).asJsonObject.get("value").asInt
                    field.isAccessible = true
                    field.set(deviceProperty, value)
                }else if (DeviceProperty.floatProperties.contains(key)){
                    val field = cls.getDeclaredField(key)
                    val value = params.get(key).asJsonObject.get("value").asFloat
                    field.isAccessible = true
                    field.set(deviceProperty, value)
                }
            }
            EventBus.getDefault().post(DeviceEvent(reply.deviceID,event = "DevicePropertyUpdate"))

        } else {
            // For a device with no cached properties, a fresh DeviceProperty is filled the same
            // way and then registered. Fields the report did not mention keep their default
            // values.
            val property = DeviceProperty(reply.deviceID)
            val cls = property.javaClass
            params.keySet().forEach { key ->
                if (DeviceProperty.intProperties.contains(key)) {
                    val field = cls.getDeclaredField(key)
                    val value = params.get(key).asJsonObject.get("value").asInt
                    field.isAccessible = true
                    field.set(property, value)
                }else if (DeviceProperty.floatProperties.contains(key)){
                    val field = cls.getDeclaredField(key)
                    val value = params.get(key).asJsonObject.get("value").asFloat
                    field.isAccessible = true
                    field.set(property, value)
                }
            }
            DevicePropertyManager.add(reply.deviceID, property)
            EventBus.getDefault().post(DeviceEvent(reply.deviceID,event = "DevicePropertyUpdate"))
        }
    }

    /**
     * Scenes are only added to SceneManager, never cleared, so a scene removed on the gateway
     * stays cached. Within one reply, duplicates are skipped by sceneIdentifier, so for A, B, A
     * only the first A and B are added.
     */
    private fun handleGetAllScenes(payload : String){
        val reply = Gson().fromJson(payload, AllScenes::class.java)
        val list = arrayListOf<String>()
        reply.data.scenes.forEach { scene ->
            if (!list.contains(scene.sceneIdentifier)){
                SceneManager.add(scene)
                list.add(scene.sceneIdentifier)
            }
        }
        list.clear()
        // Posted with default arguments, as a plain "scenes changed" signal.
        EventBus.getDefault().post(SceneEvent())
    }


    /**
     * Answers a gateway bind notice by echoing the listed device IDs back under the parent device
     * ID. No event is posted to the app.
     */
    private fun handleDeviceBind(payload:String){
        val reply = Gson().fromJson(payload, BindDevice::class.java)
        val list= arrayListOf<BindDeviceReply.DeviceId>()
        reply.params.deviceList.forEach { deviceId ->
            list.add(BindDeviceReply.DeviceId(deviceId.deviceID))
        }
        val bindReply = BindDeviceReply(deviceList = list)
        MqttTopicUtils.bindDevice(bindReply, reply.parentDeviceID)
    }

    private fun handleAddScene(payload : String){
        val reply = Gson().fromJson(payload, SceneAddResponse::class.java)
        EventBus.getDefault().post(SceneEvent(reply.sceneIdentifier, code = reply.code, msgId = reply.id, event = "SceneAdd",succList = reply.succList?: arrayListOf(),errorList = reply.errorList?: arrayListOf()))
    }

    private fun handleOta(payload: String){
        val reply = Gson().fromJson(payload, OtaProgress::class.java)
        EventBus.getDefault().post(reply)
    }

    private fun handleDeleteScene(payload: String){
        val reply = Gson().fromJson(payload, SceneCallResponse::class.java)
        // Success comes from the reply's isDeleteScene flag rather than from code; a missing flag
        // counts as a failure.
        EventBus.getDefault().post(SceneEvent(reply.sceneIdentifier, isSuccess = reply.isDeleteScene ?: false, code = reply.code, msgId = reply.id, event = "SceneDelete",errorList = reply.errorList?: arrayListOf(),succList = reply.succList?: arrayListOf()))
    }

    /**
     * Fills in the gateway from parentDeviceID, drops some endpoints, marks the device online and
     * caches it. It then posts events and, when needed, asks for the device's TSL.
     */
    private fun handleDeviceOnline(payload : String){
        val reply = Gson().fromJson(payload, DeviceOnLine::class.java)
        val device = reply.params
        device.gwId = reply.parentDeviceID

        // This product/profile/type combination is never cached or announced. handleGetAllDevices
        // skips the same combination.
        if (device.productId == "ZG9032" && device.profile == "0104" && device.deviceType == "0107") {
            return
        }

        if (device.profile == "0104" && ((device.deviceType == "0103"  || device.deviceType == "0104" || device.deviceType == "0105" || device.deviceType == "0001") && !device.deviceID.endsWith("-1"))){
            LogUtils.print("handleDeviceOnline 11")
            // Only the "-1" endpoint of these device types is kept
            return
        }
        device.online = "1"
        // Checked before add, so isNew tells a first sighting apart from a repeat of a device
        // already cached.
        val isNew = DeviceManager.getDevice(device.deviceID) == null
        DeviceManager.add(device)
        if (isNew){
            //这是新增进来的设备
            EventBus.getDefault().post(DeviceEvent())
        }
        // A reason of "1" is reported as "DeviceIn", and any other reason as "DeviceOnline".
        EventBus.getDefault().post(DeviceEvent(device.deviceID,device = device,event =if (device.reason == "1")"DeviceIn" else "DeviceOnline"))

        val tsl = TslManager.getTsl(device.deviceID)
        // The TSL is fetched again whenever reason is "1", even if one is cached, and also when a
        // cached TSL has a null or empty services list. A reply then goes through handleTsl.
        if (tsl == null || device.reason == "1") {
            //本地没有缓存这个设备的TSL，也通过事件查询
            MyConfig.messageSend.getTsl(device.deviceID,device.gwId)
        }else{
            if (tsl.services.isNullOrEmpty()) {
                MyConfig.messageSend.getTsl(device.deviceID, device.gwId)
            }
        }
    }

    private fun handleDeviceLeave(payload : String) {
        val deviceOut = Gson().fromJson(payload, DeviceOut::class.java)
        // Reason "0" only marks a cached device offline and keeps it. Any other reason removes the
        // device and its TSL, as a device delete does.
        if (deviceOut.params.reason == "0"){
            //离线
            val device = DeviceManager.getDevice(deviceOut.params.deviceID)
            // A device that is not in the cache is skipped, but DeviceOffline is still posted.
            device?.online = "0"
            EventBus.getDefault().post(DeviceEvent(deviceOut.params.deviceID,event = "DeviceOffline"))
        }else{
            //真正的设备离开
            DeviceManager.remove(deviceOut.params.deviceID)
            TslManager.remove(deviceOut.params.deviceID)

            // As in handleDeviceDelete, the property removal runs later on the main thread, after
            // DeviceOut below has been posted.
            GlobalScope.launch(Dispatchers.Main) {
                deviceLeaveJob(deviceOut)
            }

            EventBus.getDefault().post(DeviceEvent(deviceOut.params.deviceID,event = "DeviceOut"))

        }
    }

    private fun handleGetJson(payload : String){
        //解析网关设置的信息
        val reply = Gson().fromJson(payload, GatewayConfigResponse::class.java)
        // A reply with no identifier is only used to check the timezone. It acts only when data
        // holds "timezone" and none of "rooms", "scenes" or "devices"; a non-200 code then pushes
        // the phone's default zone. For example, keys {timezone} with code 404 send timezoneSet
        // with TimeZone.getDefault().id.
        if (reply.identifier.isNullOrEmpty()){
            val data = reply.data
            if (data != null){
                val keys = data.keySet()
                if (!keys.contains("rooms") && !keys.contains("scenes") && !keys.contains("devices") && keys.contains("timezone")){
                    if (reply.code == 200){
                        println( "已设置时区")
                    }else{
                        MyConfig.messageSend.timezoneSet(TimeZone.getDefault().id, null)
                    }
                }
            }
            return
        }
        println("config.code=${reply.code}")
        // Identifiers other than "Timezone" are ignored.
        when (reply.identifier) {
            "Timezone" -> {
                //这个消息不知道是否发给该网关的
                if (reply.code == 200){
                   println( "已设置时区")
                }else{
                    MyConfig.messageSend.timezoneSet(TimeZone.getDefault().id, null)
                }
            }
            else -> {
            }
        }
    }

    /**
     * Non-200 replies are dropped. Otherwise the TSL is stored in TslManager and in the tslDao
     * table, inserted for a new device and updated for a known one. A null productId is set to ""
     * before the row is written.
     */
    private fun handleTsl(payload:String){
        val reply = Gson().fromJson(payload,GetTslResponse::class.java)
        if (reply.code != 200) return
        println("handleTsl =${reply.deviceID}   ${TslManager.getTsl(reply.deviceID) == null}")

        if (TslManager.getTsl(reply.deviceID) == null){
            TslManager.add(reply.deviceID,reply.tsl)
            if (reply.tsl.productId == null){
                reply.tsl.productId = ""
            }
            DataBase.getAppDatabase().tslDao()?.insertTsl(TslBean(reply.deviceID,reply.tsl))

            // From here on the reply is only used if its id equals getTslMsgId. A mismatch returns
            // before the TslEvent at the end is posted.
            if (getTslMsgId != reply.id) return

            // Only the first service named "get" is used. Its inputData is cut to the readable
            // names by removing elements through the iterator, which changes the reply's own
            // array, and one property-get request is then sent to the device's cached gateway, or
            // "" when the device is not cached.
            for (i in reply.tsl.services) {
                if (i.identifier == "get") {
                    val ja = i.inputData
                    val inputIterator = ja.iterator()
                    while (inputIterator.hasNext()){
                        val str = inputIterator.next().asString
                        if (!readable.contains(str)) inputIterator.remove()
                    }

                    MyConfig.messageSend.setGetPropertyService(
                        DeviceServiceUtils.devicePropertyGetService(reply.deviceID,ja),
                        DeviceManager.getDevice(reply.deviceID)?.gwId?:""
                    )
                    break
                }
            }
        }else{
            if (reply.tsl.productId == null){
                reply.tsl.productId = ""
            }
            // The !! throws when tslDao() is null, while the insert path above uses ?. and skips
            // the write instead.
            DataBase.getAppDatabase().tslDao()!!.updateTsl(TslBean(reply.deviceID,reply.tsl))

            TslManager.add(reply.deviceID,reply.tsl)

            if (getTslMsgId != reply.id)return

            for (i in reply.tsl.services) {
                if (i.identifier == "get") {
                    val ja = i.inputData

                    val inputIterator = ja.iterator()
                    while (inputIterator.hasNext()){
                        val str = inputIterator.next().asString
                        if (!readable.contains(str)) inputIterator.remove()
                    }

                    MyConfig.messageSend.setGetPropertyService(
                        DeviceServiceUtils.devicePropertyGetService(reply.deviceID,ja),
                        DeviceManager.getDevice(reply.deviceID)?.gwId?:""
                    )
                    break
                }
            }
        }
        // Reached only when the id matched; the TSL is registered again and TslUpdate is posted
        // for the device.
        TslManager.add(reply.deviceID,reply.tsl)
        EventBus.getDefault().post(TslEvent(reply.deviceID,"TslUpdate"))
    }

    /**
     * The reset notice is passed on with the message id and device; no cache is cleared here.
     */
    private fun handleResetGw(payload:String){
        val reply = Gson().fromJson(payload, GatewayInfoGet::class.java)
        EventBus.getDefault().post(GatewayEvent(null,reply.id,reply.deviceID,false,"GatewayReset"))
    }

    /**
     * Only a 200 reply is posted, with the whole response as the event's payload.
     */
    private fun handleVersion(payload : String){
        val reply = Gson().fromJson(payload, GetGwVersionResponse::class.java)
        if (reply.code == 200){
            EventBus.getDefault().post(GatewayEvent(reply,null,null,false,"GatewayVersion"))
        }

    }

    /**
     * Suspends: it caches the full device list, then goes through it one device at a time with a
     * 50 ms pause per device. With 20 devices the loop takes at least one second, which spaces out
     * the requests sent to the gateway. Only this message's coroutine waits.
     */
    private suspend fun handleGetAllDevices(payload : String){
        val data = Gson().fromJson(payload, GetAllDeviceResponse::class.java)

        val idList = data.data.deviceList
        val parentDeviceId = data.data.parentDeviceID
        val skippedSwitchList = arrayListOf<Device>()
        idList.forEach {
            println( "device->${it.deviceID}  -- ${it.config} ")
            // Skipped devices are neither cached nor kept in idList, so they also get no TSL or
            // property request below.
            if (it.productId == "ZG9032" && it.profile == "0104" && it.deviceType == "0107") {
                skippedSwitchList.add(it)
            } else {
                // Every cached device gets the list's parentDeviceID as its gateway, replacing any
                // value the device came with.
                it.gwId = parentDeviceId
                DeviceManager.add(it)
            }
        }
        idList.removeAll(skippedSwitchList)
        println( "AllDevices idList-${idList.size}")

        // Posted before any TSL work, so the device list can be shown while the requests below are
        // still being sent.
        EventBus.getDefault().post(DeviceEvent())
        val readIDList = arrayListOf<String>()
        for (i in idList) {
            if (!readIDList.contains(i.deviceID)){
                readIDList.add(i.deviceID)
            }
            delay(50)
            val tslBean = TslManager.getTsl(i.deviceID)
            // With no cached TSL a fetch is sent, and its reply goes through handleTsl. When the
            // cached TSL has no "get" service, nothing is sent for that device.
            if (tslBean == null) {
                MyConfig.messageSend.getTsl(i.deviceID, id = i.gwId)
            } else {
                for (j in tslBean.services) {
                    if (j.identifier == "get") {
                        val inputData = j.inputData
                        // A null or empty "get" list counts as an incomplete TSL and is fetched
                        // again instead of being read.
                        if (inputData.isJsonNull || inputData.size() == 0) {
                            MyConfig.messageSend.getTsl(i.deviceID, id = i.gwId)
                            println("获取tsl")
                        } else {

                            // Copies into new arrays before filtering, so the cached TSL's
                            // inputData keeps all its names. handleTsl instead removes names from
                            // the reply's own array.
                            val ja = JsonArray()
                            ja.addAll(inputData)

                            val jaTemp = JsonArray()
                            ja.forEach {
                                val str = it.asString
                                if (readable.contains(str)) jaTemp.add(str)
                            }

                            MyConfig.messageSend.setGetPropertyService(
                                DeviceServiceUtils.devicePropertyGetService(
                                    i.deviceID,
                                    jaTemp
                                ), id = i.gwId
                            )
                        }
                        break
                    }
                }
            }
        }
    }

    private fun handleGetScene(payload : String){
        val reply = Gson().fromJson(payload, SceneDetailResponse::class.java)
        // A non-200 reply posts nothing.
        if (reply.code == 200)
        EventBus.getDefault().post(SceneEvent(reply.data.sceneJson.sceneIdentifier,sceneJson =reply.data.sceneJson , event = "SceneDetail",msgId = reply.id))
    }

    private fun handleSaveJsonResponse(payload: String){
        val reply = Gson().fromJson(payload,GatewayConfigResponse::class.java)
        // Success is only code == 200, so a missing code counts as a failure.
        EventBus.getDefault().post(ConfigEvent(reply.id,reply.code == 200))
    }

    /**
     * Answers a property-get request; non-200 replies are dropped. The data object holds plain
     * values such as {"CurrentLevel": 128}, not the {"value": x} wrappers of a property report.
     */
    private fun handlePropertyService(payload : String){
        val reply = Gson().fromJson(payload, PropertyGetResponse::class.java)
        if (reply.code != 200) return

        val data = reply.data
        val deviceProperty = DevicePropertyManager.getDeviceProperty(reply.deviceID)

        if (deviceProperty == null){
            // The first reply is turned into a whole new DeviceProperty by a Gson round trip, so
            // every key that matches a field is kept, not only the listed int and float names.
            val property = Gson().fromJson(Gson().toJson(data), DeviceProperty::class.java)
            property.deviceId = reply.deviceID
            DevicePropertyManager.add(reply.deviceID, property)
        }else{
            val cls = deviceProperty.javaClass
            // Later replies only update keys in the int and float lists, by reflection, as in
            // handlePropertyPost. Other keys in the reply are ignored.
            data.keySet().forEach { key ->
                if (DeviceProperty.intProperties.contains(key)) {
                    val field = cls.getDeclaredField(key)
                    val value = data.get(key).asInt
                    field.isAccessible = true
                    field.set(deviceProperty, value)
                }else if (DeviceProperty.floatProperties.contains(key)){
                    val field = cls.getDeclaredField(key)
                    val value = data.get(key).asFloat
                    field.isAccessible = true
                    field.set(deviceProperty, value)
                }
            }
        }

        // Posted in both cases, including the first fill.
        EventBus.getDefault().post(DeviceEvent(reply.deviceID,event = "DevicePropertyUpdate"))
    }

    /**
     * Routes one message by its "method" (names in MqttTopicUtils). A message without a method is a
     * GatewayMqttEvent from the user event topic. Unknown methods are logged and dropped; a payload
     * that fails to parse is logged, so one bad message cannot end the process.
     */
    private suspend fun messageArrivedJob(payload: String, topic: String?) {
        try {
            // Parsing the payload here only finds the route; each handler parses the same string
            // again with Gson into its own type.
            val json = JsonParser.parseString(payload).asJsonObject
            // A "method" that is an object, an array or JSON null is treated as missing.
            val method = json.get("method")?.takeIf { it.isJsonPrimitive }?.asString
            if (method == null) {
                // A payload with neither "method" nor "event" is dropped without a log line.
                if (json.has("event")) handleGwEvent(payload)
                return
            }
            when (method) {
                reply(MqttTopicUtils.METHOD_HOME_ASSISTANT_SET) -> handleHomeAssistantSetReply(payload)
                reply(MqttTopicUtils.METHOD_HOME_ASSISTANT_GET) -> handleHomeAssistantReply(payload)
                reply(MqttTopicUtils.METHOD_GW_NAME_SET) -> handleGwNameSetReply(payload)
                reply(MqttTopicUtils.METHOD_DEVICE_CONFIG_SET) -> handleDeviceConfigReply(payload)
                reply(MqttTopicUtils.METHOD_GROUP_SERVICE_SET) -> handleGroupServiceReply(payload)
                reply(MqttTopicUtils.METHOD_GROUP_PROPERTY_SET) -> handleGroupPropertyReply(payload)
                reply(MqttTopicUtils.METHOD_GROUP_GET) -> handleGroupGetReply(payload)
                reply(MqttTopicUtils.METHOD_GROUP_ENUM) -> handleGroupEnumReply(payload)
                // A group-delete reply is parsed and posted as a GroupCreateResponse, just like a
                // group-create reply.
                reply(MqttTopicUtils.METHOD_GROUP_CREATE),
                reply(MqttTopicUtils.METHOD_GROUP_DELETE) -> handleGroupCreateReply(payload)
                reply(MqttTopicUtils.METHOD_ENERGY_GET) -> handleSummationDeliveredReply(payload)
                reply(MqttTopicUtils.METHOD_SERVICE_BIND) -> handleServiceReply(payload)
                MqttTopicUtils.NOTIFY_SCENE_STATUS -> handleSceneStatusNotify(payload)
                // A service-set reply and a property-set reply both become the same
                // ServiceSetReplyEvent; only the message id tells them apart.
                reply(MqttTopicUtils.METHOD_SERVICE_SET),
                reply(MqttTopicUtils.METHOD_PROPERTY_SET) -> handleServiceSetReply(payload)
                MqttTopicUtils.NOTIFY_INTEGRATION -> handleMainNotify(payload)
                reply(MqttTopicUtils.METHOD_TIMEZONE_SET) -> handleZoneSetReply(payload)
                reply(MqttTopicUtils.METHOD_INTEGRATION_SET) -> handleGwIntegrationSet(payload)
                reply(MqttTopicUtils.METHOD_INTEGRATION_GET) -> handleGwIntegration(payload)
                reply(MqttTopicUtils.METHOD_BIORHYTHM_GET) -> handleBiorhythmGetReply(payload)
                reply(MqttTopicUtils.METHOD_BIORHYTHM_SET) -> handleBiorhythmSetReply(payload)
                MqttTopicUtils.NOTIFY_EVENT_POST -> handleEventPost(payload)
                reply(MqttTopicUtils.METHOD_DEVICE_ADD) -> handleAddReply(payload)
                reply(MqttTopicUtils.METHOD_INSTALL_CODE_SET) -> handleInstallCode(payload)
                reply(MqttTopicUtils.METHOD_NETWORK_SET) -> handleNetworkSet(payload)
                reply(MqttTopicUtils.METHOD_NETWORK_GET) -> handleNetworkGet(payload)
                MqttTopicUtils.NOTIFY_DEVICE_DELETE -> handleDeviceDelete(payload)
                reply(MqttTopicUtils.METHOD_SCENE_CALL) -> handleCallScene(payload)
                reply(MqttTopicUtils.METHOD_SCENE_DISABLE) -> handleDisableScene(payload)
                reply(MqttTopicUtils.METHOD_SCENE_ENABLE) -> handleEnableScene(payload)
                MqttTopicUtils.NOTIFY_PROPERTY_POST -> handlePropertyPost(payload)
                reply(MqttTopicUtils.METHOD_SCENE_LIST) -> handleGetAllScenes(payload)
                MqttTopicUtils.NOTIFY_DEVICE_BIND -> handleDeviceBind(payload)
                reply(MqttTopicUtils.METHOD_SCENE_ADD) -> handleAddScene(payload)
                MqttTopicUtils.NOTIFY_OTA -> handleOta(payload)
                reply(MqttTopicUtils.METHOD_SCENE_DELETE) -> handleDeleteScene(payload)
                MqttTopicUtils.NOTIFY_DEVICE_ONLINE -> handleDeviceOnline(payload)
                MqttTopicUtils.NOTIFY_DEVICE_LEAVE -> handleDeviceLeave(payload)
                reply(MqttTopicUtils.METHOD_CONFIG_GET) -> handleGetJson(payload)
                reply(MqttTopicUtils.METHOD_TSL_GET) -> handleTsl(payload)
                MqttTopicUtils.NOTIFY_GW_RESET -> handleResetGw(payload)
                reply(MqttTopicUtils.METHOD_GW_VERSION_GET) -> handleVersion(payload)
                // The only handler that suspends; its delays hold up this coroutine alone.
                reply(MqttTopicUtils.METHOD_DEVICES_GET) -> handleGetAllDevices(payload)
                reply(MqttTopicUtils.METHOD_SCENE_GET) -> handleGetScene(payload)
                reply(MqttTopicUtils.METHOD_CONFIG_SET) -> handleSaveJsonResponse(payload)
                reply(MqttTopicUtils.METHOD_PROPERTY_GET) -> handlePropertyService(payload)
                else -> LogUtils.print("mqtt unhandled $method on $topic")
            }
        } catch (e: Exception) {
            // Catches any handler throw, including Gson, JSON-shape and reflection errors, so one
            // bad message does not affect the messages that follow.
            LogUtils.print("mqtt message failed on $topic: $e")
            e.printStackTrace()
        }
    }

    /** The rest of a leave: the device's cached properties. Its stored TSL row is kept. */
    private fun deviceLeaveJob(deviceOut: DeviceOut) {
        // Runs on the main thread, launched from handleDeviceLeave after the device was dropped
        // from DeviceManager and TslManager.
        DevicePropertyManager.remove(deviceOut.params.deviceID)
    }

    /** The rest of a delete: the device's cached properties. Its stored TSL row is kept. */
    private fun deviceDeleteJob(reply: BaseSub) {
        // Runs on the main thread, launched from handleDeviceDelete; a missing deviceID is passed
        // as "".
        DevicePropertyManager.remove(reply.deviceID ?: "")
    }

}
