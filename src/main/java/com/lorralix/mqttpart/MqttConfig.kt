package com.lorralix.mqttpart

/**
 * Connection settings read by MqttManager.connect. Cloud mode passes the stored endpoint and
 * credentials; local mode passes the gateway's bare LAN IP and an empty clientId.
 */
object MqttConfig {
    var IP: String = ""
    var userName: String = ""
    var password: String = ""
    var clientId: String = ""
    var isLocal: Boolean = false

    fun initMqttConfig(endpoint: String, userName: String, password: String, clientId: String, isLocal: Boolean) {
        IP = endpoint
        this.userName = userName
        this.password = password
        this.clientId = clientId
        this.isLocal = isLocal
    }

    /** A bare IP or host becomes tcp://host:1883; a given scheme or port is kept. */
    fun serverUri(): String {
        val endpoint = IP.trim()
        if (endpoint.contains("://")) return endpoint
        return if (endpoint.contains(":")) "tcp://$endpoint" else "tcp://$endpoint:1883"
    }
}
