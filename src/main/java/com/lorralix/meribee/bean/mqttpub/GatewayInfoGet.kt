package com.lorralix.meribee.bean.mqttpub

/** The gateway's reply to a reset request. */
data class GatewayInfoGet(val id: String? = null, val deviceID: String? = null, val code: Int = 0)
