package com.lorralix.meribee.bean

/**
 * A cloud notification about a gateway: event "GATEWAY_STATE" (data.state "online"/"offline"),
 * "GATEWAY_ROLE" (data.role "owner"/"manager"/"guest"/"removed") or "ACCOUNT_RESET".
 */
data class GatewayMqttEvent(val event: String = "", val data: Data = Data()) {
    data class Data(
        val gatewayId: String = "",
        val state: String? = null,
        val role: String? = null
    )
}
