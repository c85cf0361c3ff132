/*
 * Body of user/nickname, carrying the new nickname to store.
 */
package com.lorralix.meribee.net.apiRequest

data class NicknameRequest(val nickname: String)
