package com.lorralix.meribee.event

/** The MQTT connection state: [msg] is one of the constants below. */
class MqttConnectEvent(val msg: String) {
    companion object {
        const val MQTT_CONNECTED = "MqttConnected"
        const val MQTT_CONNECT_LOST = "MqttConnectLost"
        const val MQTT_CONNECT_FAIL = "MqttConnectFail"
    }
}
