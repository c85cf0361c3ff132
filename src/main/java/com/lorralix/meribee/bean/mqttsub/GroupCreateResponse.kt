package com.lorralix.meribee.bean.mqttsub

/** Reply to a group add/edit/delete: the devices that took the change and those that failed. */
data class GroupCreateResponse(
    val id: String? = null,
    val code: Int = 0,
    val groupIdentifier: String? = null,
    val succList: ArrayList<String> = arrayListOf(),
    val errorList: ArrayList<String> = arrayListOf()
)
