package com.lorralix.meribee.bean.mqttsub

/** A scene started ("executing") or stopped. */
data class SceneStatusNotify(val sceneIdentifier: String? = null, val sceneStatus: String? = null)
