package com.lorralix.meribee.event

import com.google.gson.JsonElement

/** BiorhythmSetEvent (set reply) or BiorhythmGetEvent (with biorhythmJson). */
class BiorhythmEvent(
    val id: String?,
    val deviceId: String,
    val code: Int,
    val biorhythmJson: JsonElement? = null,
    val msg: String = "BiorhythmSetEvent"
)
