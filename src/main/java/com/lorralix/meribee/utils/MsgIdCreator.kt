package com.lorralix.meribee.utils

import java.util.concurrent.atomic.AtomicLong

/**
 * Message ids for gateway requests: a decimal counter seeded from the start time in
 * milliseconds, so ids are unique within a run and across quick restarts, and safe to take from
 * any thread.
 */
object MsgIdCreator {
    private val next = AtomicLong(System.currentTimeMillis())

    @JvmStatic
    fun getMsgId(): String = next.incrementAndGet().toString()
}
