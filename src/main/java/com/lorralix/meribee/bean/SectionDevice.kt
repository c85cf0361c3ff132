package com.lorralix.meribee.bean

import com.chad.library.adapter.base.entity.SectionEntity
import com.lorralix.meribee.bean.mqttsub.Device

/**
 * A row of a device list: a header (device null, [name] is its text, [size] the count below it) or
 * a device row. The header text is passed as `header`.
 */
class SectionDevice(
    var device: Device? = null,
    header: String? = null,
    var isSelect: Boolean = false,
    var size: Int = 0,
    override val isHeader: Boolean = false
) : SectionEntity {
    var name: String? = header
}
