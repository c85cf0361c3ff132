package com.lorralix.meribee.bean

import com.lorralix.meribee.bean.mqttsub.Tsl
import java.util.concurrent.ConcurrentHashMap

/** The TSL (thing model) of each device, keyed by deviceID. */
object TslManager {
    private val tsls = ConcurrentHashMap<String, Tsl>()

    fun getTsl(id: String): Tsl? = tsls[id]

    fun add(id: String, tsl: Tsl) {
        tsls[id] = tsl
    }

    fun remove(id: String) {
        tsls.remove(id)
    }
}
