package com.lorralix.meribee.event

/** SwitchBind, SwitchUnbind or SwitchBoundIdsGet (with [boundIds]). */
class SwitchEvent(
    val deviceId: String,
    val code: Int,
    val boundIds: ArrayList<String>,
    val id: String?,
    val msg: String
)
