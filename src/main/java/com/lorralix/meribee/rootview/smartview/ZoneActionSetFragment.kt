/*
 * Edits a room action through the hooks of SmartActionSetFragment. handedIn and store pass the
 * action through a static companion field, newAction builds a group service action for zoneId, and
 * setHeader shows the group.
 */
package com.lorralix.meribee.rootview.smartview

import com.lorralix.meribee.R
import com.lorralix.meribee.bean.GroupManager
import com.lorralix.meribee.bean.mqttpub.Action

/** editZoneActionDest: a room (group) action (args "zoneId" = groupIdentifier, "serviceIdentifier"). */
class ZoneActionSetFragment : SmartActionSetFragment() {

    companion object {
        /** The action being edited; set before navigating here in edit mode. */
        @JvmField
        var action: Action? = null

        fun setAction(a: Action?) {
            action = a
        }
    }

    /**
     * Re-read on each access; a missing argument gives "".
     */
    val zoneId: String get() = arguments?.getString("zoneId", "") ?: ""

    override fun handedIn(): Action? = action

    override fun store(action: Action) {
        ZoneActionSetFragment.action = action
    }

    override fun newAction(): Action = Action(
        type = Action.type_group, groupIdentifier = zoneId, outType = Action.outType_service,
        serviceIdentifier = serviceIdentifier
    )

    override fun setHeader() {
        val group = GroupManager.getGroup(zoneId)
        // A group that is not found gets both the unknown icon and the unknown_group name.
        binding.icon.setImageResource(if (group == null) R.mipmap.unknown else R.mipmap.zone_icon)
        binding.name.text = group?.groupName ?: getString(R.string.unknown_group)
    }
}
