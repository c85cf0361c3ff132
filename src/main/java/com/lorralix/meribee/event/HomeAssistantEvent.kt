/*
 * Event object that carries one GetAssistantResponse, unchanged, to its receivers.
 */
package com.lorralix.meribee.event

import com.lorralix.meribee.bean.mqttsub.GetAssistantResponse

class HomeAssistantEvent(val response: GetAssistantResponse)
