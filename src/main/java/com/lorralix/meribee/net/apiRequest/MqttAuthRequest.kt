/*
 * Body of user/mqttAuth, sending the install's uuid to get broker credentials.
 */
package com.lorralix.meribee.net.apiRequest

data class MqttAuthRequest(val uuid: String)
