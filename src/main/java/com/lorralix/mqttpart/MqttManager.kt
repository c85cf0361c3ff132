/*
 * Connects to the broker described by MqttConfig, which must be filled in before connect, and
 * reports connection results and traffic to one MqttListener. connect first tears down any earlier
 * client, then stores the new one in client before installing callbacks and starting the
 * asynchronous connect. disconnect clears that field before closing. Each callback compares its
 * own client with the field, so clearing or replacing it is what silences an old client. publish,
 * subscribe and unsubscribe act only on a connected current client.
 */
package com.lorralix.mqttpart

import android.os.Handler
import android.os.Looper
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * One Paho client at a time, built from MqttConfig. Reconnects automatically after a loss.
 * Callbacks of a client that was replaced or disconnected are dropped, so a late answer from an
 * earlier attempt never reaches the listener.
 */
object MqttManager {
    /**
     * Used for every publish and subscription: at-least-once delivery, so a message can arrive
     * more than once.
     */
    private const val QOS = 1

    /**
     * Written by connect and disconnect and read on Paho's threads and the main thread; volatile
     * so each identity check sees the latest client.
     */
    @Volatile
    private var client: MqttAsyncClient? = null

    val isConnected: Boolean
        get() = client?.isConnected == true

    fun connect(listener: MqttListener) {
        disconnect()
        val clientId = MqttConfig.clientId.ifEmpty { MqttAsyncClient.generateClientId() }
        val c = try {
            MqttAsyncClient(MqttConfig.serverUri(), clientId, MemoryPersistence())
        } catch (e: Exception) {
            // e.g. an endpoint that is no valid URI
            Handler(Looper.getMainLooper()).post { listener.onFailure(e) }
            return
        }
        client = c
        val options = MqttConnectOptions().apply {
            isAutomaticReconnect = true
            // With a clean session the broker keeps no subscriptions from one connection to the
            // next, automatic reconnects included.
            isCleanSession = true
            connectionTimeout = 10
            keepAliveInterval = 30
            // Allows up to 100 unacknowledged QoS 1 publishes; past that Paho's publish throws,
            // and publish catches it.
            maxInflight = 100
            if (MqttConfig.userName.isNotEmpty()) {
                userName = MqttConfig.userName
                password = MqttConfig.password.toCharArray()
            }
        }
        c.setCallback(object : MqttCallbackExtended {
            override fun connectComplete(reconnect: Boolean, serverURI: String?) =
                onMain(c) { listener.connectComplete(reconnect, serverURI) }

            override fun connectionLost(cause: Throwable?) = onMain(c) { listener.connectionLost(cause) }

            // Not posted to the main thread, so this runs on Paho's thread, but it is still
            // dropped once this client is replaced.
            override fun messageArrived(topic: String?, message: MqttMessage?) {
                if (client !== c) return
                listener.messageArrived(topic, message?.payload?.let { String(it, Charsets.UTF_8) })
            }

            override fun deliveryComplete(token: IMqttDeliveryToken?) {
                if (client === c) listener.deliverComplete()
            }
        })
        try {
            c.connect(options, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) = onMain(c) { listener.onSuccess() }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) =
                    onMain(c) { listener.onFailure(exception) }
            })
        } catch (e: Exception) {
            // A connect error thrown at once still reaches the listener on the main thread, like
            // an asynchronous failure.
            onMain(c) { listener.onFailure(e) }
        }
    }

    /** Does nothing when no client exists. */
    fun disconnect() {
        val c = client ?: return
        // Cleared before the teardown, so a connectionLost fired by the forced disconnect is
        // dropped.
        client = null
        try {
            if (c.isConnected) c.disconnectForcibly(0, 1000)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            // After a forced close the client cannot be reused; the next connect builds a new one.
            c.close(true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** Dropped, with a log line, while not connected. */
    fun publish(topic: String, payload: String) {
        // Local copy, so a concurrent disconnect cannot null the field between the check and the
        // call.
        val c = client
        if (c == null || !c.isConnected) {
            println("mqtt publish dropped, not connected: $topic")
            return
        }
        try {
            c.publish(topic, payload.toByteArray(Charsets.UTF_8), QOS, false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun subscribe(vararg topics: String) {
        val c = client
        if (c == null || !c.isConnected || topics.isEmpty()) return
        try {
            // One QoS per topic; for example, two topics give [1, 1].
            c.subscribe(arrayOf(*topics), IntArray(topics.size) { QOS })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun unsubscribe(vararg topics: String) {
        val c = client
        if (c == null || !c.isConnected || topics.isEmpty()) return
        try {
            c.unsubscribe(arrayOf(*topics))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onMain(c: MqttAsyncClient, block: () -> Unit) {
        // The identity is checked when the post runs, not when it is queued, so a disconnect in
        // between still drops it.
        Handler(Looper.getMainLooper()).post {
            if (client === c) block()
        }
    }
}
