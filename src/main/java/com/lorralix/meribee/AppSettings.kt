package com.lorralix.meribee

/**
 * The app's addresses, from res/values/settings.xml on first use. Tests and the start command may assign them
 * before or after that.
 */
object AppSettings {
    private var baseUrl: String? = null
    private var target: String? = null

    /** Base URL of the cloud services, ending in "/". */
    var cloudBaseUrl: String
        get() = baseUrl ?: MyApplication.application.getString(R.string.cloud_base_url).also { baseUrl = it }
        set(value) {
            baseUrl = value
        }

    /** Where the gateway scan is sent (port 9880); the broadcast address by default. */
    var udpTarget: String
        get() = target ?: MyApplication.application.getString(R.string.udp_target).also { target = it }
        set(value) {
            target = value
        }
}
