/*
 * Data of a successful login. LoginPreActivity stores all three values.
 */
package com.lorralix.meribee.net.apiResponse

data class LoginResponse(val token: String, val userId: String, val refreshToken: String)
