/*
 * Body of gateway/register. Only deviceId and friendlyName must be given.
 */
package com.lorralix.meribee.net.apiRequest

data class DeviceDetail(
    val productKey: String? = null,
    val deviceId: String,
    val deviceName: String? = null,
    val friendlyName: String,
    val description: String? = null
)
