package com.lorralix.meribee.bean.mqttpub

/** The gateway config "Timezone", saved once the gateway's timezone has been set. */
data class TimezoneConfig(val timezone: Timezone) {
    data class Timezone(val isSet: Boolean)
}
