package com.lorralix.meribee.bean.mqttsub

/** Reply to a scene add/edit: the sub-devices that took the scene and those that failed. */
data class SceneAddResponse(
    val id: String? = null,
    val code: Int = 0,
    val sceneIdentifier: String? = null,
    val succList: ArrayList<String>? = null,
    val errorList: ArrayList<String>? = null
)
