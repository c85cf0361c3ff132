/*
 * Body of user/delete, carrying the password that confirms the deletion.
 */
package com.lorralix.meribee.net.apiRequest

data class DeleteAccountRequest(val password: String)
