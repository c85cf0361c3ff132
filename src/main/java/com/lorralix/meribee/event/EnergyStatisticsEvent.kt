/*
 * Event object that carries one EnergyStatisticsResponse, unchanged, to its receivers.
 */
package com.lorralix.meribee.event

import com.lorralix.meribee.bean.mqttsub.EnergyStatisticsResponse

class EnergyStatisticsEvent(val response: EnergyStatisticsResponse)
