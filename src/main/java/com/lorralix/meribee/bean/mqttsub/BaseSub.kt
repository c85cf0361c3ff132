package com.lorralix.meribee.bean.mqttsub

/** The common reply fields; used as-is for replies whose payload is not read further. */
open class BaseSub(
    val id: String? = null,
    val deviceID: String? = null,
    val code: Int? = null,
    val identifier: String? = null
)
