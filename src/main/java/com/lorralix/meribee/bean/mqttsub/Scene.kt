package com.lorralix.meribee.bean.mqttsub

import com.lorralix.meribee.bean.mqttpub.SceneAddModel

/**
 * A gateway scene. scenesEnabled is "true"/"false"; sceneStatus "executing" while it runs.
 * Identifiers starting with "device_Scene" (device_Scene1..20) are Zigbee scenes.
 */
data class Scene(
    val sceneIdentifier: String = "",
    var scenesEnabled: String? = null,
    var scenesName: String = "",
    var sceneStatus: String? = null,
    var config: SceneAddModel.Config? = null
) {
    object SceneStatus {
        const val status_executing = "executing"
        const val status_stoped = "stoped"
    }
}
