package com.lorralix.meribee.bean.mqttsub

import com.lorralix.meribee.bean.mqttpub.GroupCreate

/** Reply to get-all-groups: the rooms of the gateway. */
data class GroupGetAllResponse(val id: String? = null, val code: Int = 0, val data: Data = Data()) {
    data class Data(val groups: List<Group> = listOf())

    /**
     * subDevices and config may be null when the reply leaves them out. config shares
     * GroupCreate's shape for the room name, image and creation time.
     */
    data class Group(
        val groupIdentifier: String = "",
        var groupName: String? = null,
        var subDevices: ArrayList<String>? = null,
        var config: GroupCreate.Config? = null
    )
}
