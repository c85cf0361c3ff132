package com.lorralix.meribee.bean

import com.chad.library.adapter.base.entity.SectionEntity

/**
 * A row of the scene editor: a section header (with [name]), an item of kind [smartType] holding a
 * Trigger, Condition or Action in [smart], or, when smart is null, the "add" row of its section.
 */
class SectionSmart<T>(
    val smart: T? = null,
    override val isHeader: Boolean = false,
    val smartType: Int = smartType_trigger
) : SectionEntity {
    var name: String? = null

    companion object {
        const val smartType_trigger = 0
        const val smartType_condition = 1
        const val smartType_action = 2
    }
}
