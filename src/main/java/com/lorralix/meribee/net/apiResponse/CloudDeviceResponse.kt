/*
 * One gateway of the account's cloud list; its name and role may be null.
 */
package com.lorralix.meribee.net.apiResponse

data class CloudDeviceResponse(val deviceId: String, val friendlyName: String?, val accessRole: String?)
