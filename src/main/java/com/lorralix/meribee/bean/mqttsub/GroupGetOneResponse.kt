package com.lorralix.meribee.bean.mqttsub

/** Reply to a single group get. */
data class GroupGetOneResponse(
    val id: String? = null,
    val code: Int = 0,
    val data: GroupGetAllResponse.Group? = null
)
