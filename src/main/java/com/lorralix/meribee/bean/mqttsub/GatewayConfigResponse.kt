package com.lorralix.meribee.bean.mqttsub

import com.google.gson.JsonObject

/** Reply to a gateway config save or get; identifier names the config (e.g. "Timezone"). */
data class GatewayConfigResponse(
    val id: String? = null,
    val code: Int = 0,
    val identifier: String? = null,
    val data: JsonObject? = null
)
