/*
 * Body of user/password: the current password first, then the new one.
 */
package com.lorralix.meribee.net.apiRequest

data class PasswordRequest(val oldPassword: String, val newPassword: String)
