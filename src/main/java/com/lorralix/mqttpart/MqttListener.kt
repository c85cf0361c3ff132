package com.lorralix.mqttpart

/**
 * Paho's MqttCallbackExtended plus IMqttActionListener, with the payload decoded to a String.
 * onSuccess, onFailure, connectionLost and connectComplete arrive on the main thread;
 * messageArrived and deliverComplete arrive on the MQTT client's thread.
 */
interface MqttListener {
    fun onSuccess()
    fun onFailure(exception: Throwable?)
    fun connectionLost(cause: Throwable?)
    fun messageArrived(topic: String?, payload: String?)
    fun deliverComplete()
    fun connectComplete(reconnect: Boolean, serverURI: String?)
}
