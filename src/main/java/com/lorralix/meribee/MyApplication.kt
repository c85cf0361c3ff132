package com.lorralix.meribee

import android.app.Application
import com.lorralix.commonpart.utils.LogUtils
import com.lorralix.meribee.listeners.MqttListenerImp
import com.lorralix.mqttpart.MqttManager

/**
 * Holds the one application instance for code that has no Context (DataStoreUtils, ToastUtil),
 * and starts or stops the MQTT session with whatever MqttConfig.initMqttConfig set last.
 */
class MyApplication : Application() {

    companion object {
        lateinit var application: MyApplication
    }

    override fun onCreate() {
        super.onCreate()
        application = this
    }

    /**
     * The outcome arrives later as a MqttConnectEvent posted by MqttListenerImp.
     */
    fun startMqttService() {
        MqttManager.connect(MqttListenerImp)
    }

    /**
     * Safe to call with no connection: it then does nothing.
     */
    fun stopMqttConnect() {
        LogUtils.print("stopMqttConnect")
        MqttManager.disconnect()
    }
}
