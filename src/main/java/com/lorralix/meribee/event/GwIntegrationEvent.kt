package com.lorralix.meribee.event

import com.lorralix.meribee.bean.mqttsub.GwIntegrationInfoResponse

/**
 * GwIntegrationEvent_Notify, GwIntegrationEvent_SetInfo or GwIntegrationEvent_GetInfo (with
 * [info]); posters pass the name as `event`.
 */
class GwIntegrationEvent(
    val info: GwIntegrationInfoResponse?,
    val success: Boolean,
    val id: String?,
    event: String
) {
    val msg: String = event
}
