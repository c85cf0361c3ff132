package com.lorralix.meribee.event

import com.lorralix.meribee.bean.mqttpub.Condition

/** ConditionAdd, ConditionEdit or ConditionDelete. */
class ConditionEvent(val condition: Condition?, val msg: String)
