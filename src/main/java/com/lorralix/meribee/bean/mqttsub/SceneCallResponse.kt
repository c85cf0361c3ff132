package com.lorralix.meribee.bean.mqttsub

/** Reply to a scene call, stop, enable, disable or delete (isDeleteScene: every device removed it). */
data class SceneCallResponse(
    val id: String? = null,
    val code: Int = 0,
    val sceneIdentifier: String? = null,
    val isDeleteScene: Boolean? = null,
    val succList: ArrayList<String>? = null,
    val errorList: ArrayList<String>? = null
)
