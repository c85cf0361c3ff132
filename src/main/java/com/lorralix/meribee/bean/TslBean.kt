package com.lorralix.meribee.bean

import com.lorralix.meribee.bean.mqttsub.Tsl

/** One stored TSL, a row of DataBase's tsl table (deviceId is the key, tsl stored as JSON). */
data class TslBean(val deviceId: String, val tsl: Tsl)
