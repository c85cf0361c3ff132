package com.lorralix.meribee.bean.mqttsub

/** An OTA progress report of a device. */
data class OtaProgress(
    val id: String? = null,
    val deviceID: String? = null,
    val progress: Int = 0
)
