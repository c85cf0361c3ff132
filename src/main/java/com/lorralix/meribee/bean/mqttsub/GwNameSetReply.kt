package com.lorralix.meribee.bean.mqttsub

/** Reply to a gateway name set. */
data class GwNameSetReply(val id: String? = null, val code: Int = 0, val deviceID: String? = null)
