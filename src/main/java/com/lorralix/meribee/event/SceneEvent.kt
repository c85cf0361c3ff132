package com.lorralix.meribee.event

import com.lorralix.meribee.bean.mqttpub.SceneAddModel

/**
 * A scene change, named by [msg]: SceneExecuteSuccess (check [isSuccess]), SceneDisable,
 * SceneEnable, SceneAdd, SceneDelete, SceneDetail (with [sceneAdd]) or SceneListUpdate (the
 * default: reload the list). Posters name the event `event`, `type` or `msg`, and the detail
 * `sceneJson`; all land in msg and sceneAdd. For SceneDelete, isSuccess ([handleSuccess]) means
 * every device removed the scene.
 */
class SceneEvent(
    val sceneId: String? = "",
    val isSuccess: Boolean = false,
    val code: Int? = null,
    val msgId: String? = null,
    event: String = "SceneListUpdate",
    type: String = event,
    val msg: String = type,
    val succList: ArrayList<String> = arrayListOf(),
    val errorList: ArrayList<String> = arrayListOf(),
    sceneJson: SceneAddModel? = null,
    val sceneAdd: SceneAddModel? = sceneJson
) {
    val handleSuccess: Boolean get() = isSuccess
}
