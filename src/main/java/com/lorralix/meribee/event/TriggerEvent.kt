package com.lorralix.meribee.event

import com.lorralix.meribee.bean.mqttpub.Trigger

/** TriggerAdd, TriggerEdit or TriggerDelete. */
class TriggerEvent(val trigger: Trigger?, val msg: String)
