package com.lorralix.meribee.net

/**
 * Every cloud answer: "10001" success, "40007" token no longer valid, other codes are refusals. A request that never
 * got an answer is delivered as [NETWORK_FAIL].
 */
data class Wrapper<T>(val code: String, val msg: String? = null, val data: T? = null) {
    companion object {
        const val NETWORK_FAIL = "-1"
    }
}
