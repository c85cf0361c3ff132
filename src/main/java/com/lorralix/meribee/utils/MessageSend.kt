package com.lorralix.meribee.utils

import com.lorralix.meribee.bean.mqttpub.DeviceService
import com.lorralix.meribee.bean.mqttpub.GroupCreate
import com.lorralix.meribee.bean.mqttpub.PropertySet
import com.lorralix.meribee.bean.mqttpub.SceneAddModel

/**
 * Requests to the gateway. Every send uses a fresh message id from MsgIdCreator; replies are
 * matched against it. `id` parameters name the target gateway (a device's gwId); "" or null means
 * the current gateway.
 */
interface MessageSend {
    fun saveJson(identifier: String, config: Any)
    fun getTsl(deviceID: String, id: String)
    fun timezoneSet(timezoneId: String, id: String?)
    fun setGetPropertyService(service: DeviceService, id: String)
    fun setProperty(property: PropertySet, id: String)
    fun setService(service: DeviceService, id: String)
    fun getSceneDetail(sceneIdentifier: String): String
    fun addScene(model: SceneAddModel?)
    fun deleteScene(sceneIdentifier: String, devices: ArrayList<String>?)
    fun callScene(sceneIdentifier: String)
    fun stopScene(sceneIdentifier: String)
    fun enableScene(sceneIdentifier: String)
    fun disableScene(sceneIdentifier: String)
    fun addGroup(groupIdentifier: String, groupName: String, deviceIds: ArrayList<String>, config: GroupCreate.Config): String
    fun deleteGroup(groupIdentifier: String, config: GroupCreate.Config): String
    fun getAllGroup()
    fun getAllDevices()
    fun getAllScenes()
}
