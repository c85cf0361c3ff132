package com.lorralix.meribee.bean

import com.lorralix.meribee.bean.mqttsub.GroupGetAllResponse

/** The rooms (gateway groups) keyed by groupIdentifier, in arrival order. */
object GroupManager {
    private val groups = LinkedHashMap<String, GroupGetAllResponse.Group>()

    /** Adds the groups of a get-all reply, replacing cached groups with the same id. */
    @Synchronized
    fun addAll(groups: List<GroupGetAllResponse.Group>) {
        groups.forEach { this.groups[it.groupIdentifier] = it }
    }

    @Synchronized
    fun getGroup(id: String): GroupGetAllResponse.Group? = groups[id]

    @Synchronized
    fun remove(id: String) {
        groups.remove(id)
    }

    @Synchronized
    fun getAllGroups(): List<GroupGetAllResponse.Group> = ArrayList(groups.values)
}
