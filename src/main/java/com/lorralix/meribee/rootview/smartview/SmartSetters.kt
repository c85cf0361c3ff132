package com.lorralix.meribee.rootview.smartview

import com.lorralix.meribee.bean.mqttpub.Action
import com.lorralix.meribee.bean.mqttpub.Trigger

/*
 * Setters that SmartAddFragmentNew calls on the companions of the edit screens before navigating to them.
 * A Kotlin companion property cannot be called as setX(), so they are companion extensions.
 */
fun DeviceTriggerSetFragment.Companion.setTrigger(t: Trigger?) {
    trigger = t
}

fun SmartWeeklyFragment.Companion.setTrigger(t: Trigger?) {
    trigger = t
}

fun SmartDailyFragment.Companion.setTrigger(t: Trigger?) {
    trigger = t
}

fun SceneActionSetFragment.Companion.setAction(a: Action?) {
    action = a
}
