package com.lorralix.meribee.event

/** GroupGetAll: the room cache was refreshed. */
class GroupEvent(val msg: String)
