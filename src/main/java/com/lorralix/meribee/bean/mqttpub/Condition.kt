package com.lorralix.meribee.bean.mqttpub

/**
 * A scene condition: the device property propIdentifier compared with propValue (an integer as
 * text) by compareMode (one of SceneAddModel.CompareMode).
 */
data class Condition(
    var deviceID: String? = null,
    var propIdentifier: String? = null,
    var compareMode: String? = null,
    var propValue: String? = null
)
