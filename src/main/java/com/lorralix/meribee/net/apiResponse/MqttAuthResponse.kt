/*
 * Data of user/mqttAuth, with the broker endpoint, login and client id nested inside.
 */
package com.lorralix.meribee.net.apiResponse

data class MqttAuthResponse(val mqttAuth: MqttAuth) {
    data class MqttAuth(val endpoint: String, val username: String, val password: String, val clientId: String)
}
