package com.lorralix.meribee.bean.mqttsub

import com.google.gson.JsonElement

/** Reply to a biorhythm (light rhythm) get; biorhythmJson is passed on unchanged. */
data class BiorhythmGetReply(
    val id: String? = null,
    val deviceID: String = "",
    val code: Int = 0,
    val data: Data = Data()
) {
    data class Data(val biorhythmJson: JsonElement? = null)
}
