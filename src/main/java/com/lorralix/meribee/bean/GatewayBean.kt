package com.lorralix.meribee.bean

/**
 * A gateway, either found by the LAN scan (ip set) or listed by the cloud (ip "", isConnectNet
 * true). A gateway whose isConnectNet is false cannot be picked.
 */
data class GatewayBean(
    var name: String?,
    var deviceID: String,
    var ip: String,
    var isConnectNet: Boolean,
    var accessRole: String,
    var mac: String,
    var online: Boolean,
    var version: String,
    var subList: ArrayList<String>,
    var port: Int
)
