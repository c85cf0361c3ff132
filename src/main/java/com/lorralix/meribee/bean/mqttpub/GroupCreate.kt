package com.lorralix.meribee.bean.mqttpub

/**
 * A room (gateway group) being created or edited: its devices and the app's config
 * (display name, background image "default:N", creation time in epoch seconds).
 */
data class GroupCreate(
    val deviceID: String,
    val groupIdentifier: String,
    var groupName: String,
    var subDevices: ArrayList<String>,
    var config: Config?
) {
    data class Config(var name: String?, var img: String?, var create: String?)
}
