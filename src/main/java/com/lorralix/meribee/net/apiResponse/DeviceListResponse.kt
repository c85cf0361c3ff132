/*
 * Data of gateway/list. The list itself may be null.
 */
package com.lorralix.meribee.net.apiResponse

data class DeviceListResponse(val list: List<CloudDeviceResponse>?)
