package com.lorralix.meribee.event

import com.lorralix.meribee.bean.mqttsub.GetGwVersionResponse

/**
 * A gateway change: GatewayNetworkSet, GatewayOnline, GatewayOffline, GatewayReset,
 * GatewayVersion (with [version]), GatewayAdd ([isAdd] true), GatewayUpdate, GatewayDelete,
 * GatewayMesh.
 */
class GatewayEvent(
    val version: GetGwVersionResponse?,
    val id: String?,
    val gatewayId: String?,
    val isAdd: Boolean,
    val msg: String
)
