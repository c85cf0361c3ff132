package com.lorralix.meribee.bean.mqttsub

/** Reply to a group property set or group service call. */
data class GroupPropertySetResponse(
    val id: String? = null,
    val code: Int = 0,
    val groupIdentifier: String? = null
)
