package com.lorralix.meribee.bean

/**
 * The gateway's answer to a UDP bind request: code 200 ok, 6620 already bound to this account,
 * anything else bound to another account. username and passwd are RSA-encrypted MQTT credentials.
 */
data class BindResponse(
    val code: Int = 0,
    val username: String? = null,
    val passwd: String? = null
)
