/*
 * Body of user/login: the trimmed e-mail and the password as typed.
 */
package com.lorralix.meribee.net.apiRequest

data class LoginRequest(val email: String, val password: String)
