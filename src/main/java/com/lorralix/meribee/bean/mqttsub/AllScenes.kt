/*
 * Holds the parsed get-all-scenes reply. Omitted keys fall back to the defaults, which include an
 * empty list.
 */
package com.lorralix.meribee.bean.mqttsub

/** Reply to get-all-scenes: {"data":{"scenes":[Scene...]}}. */
data class AllScenes(val id: String? = null, val code: Int = 0, val data: Data = Data()) {
    data class Data(val scenes: List<Scene> = listOf())
}
