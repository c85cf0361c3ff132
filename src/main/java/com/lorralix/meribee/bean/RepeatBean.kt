package com.lorralix.meribee.bean

/** A weekday choice of the weekly trigger: [value] is 1..7, [name] the label shown. */
data class RepeatBean(val name: String, val value: Int, var isSelect: Boolean)
