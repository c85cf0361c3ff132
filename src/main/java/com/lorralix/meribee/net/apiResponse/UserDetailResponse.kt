/*
 * Data of user/detail. The user, and each of its fields, may be null.
 */
package com.lorralix.meribee.net.apiResponse

data class UserDetailResponse(val user: User?) {
    data class User(var userId: String?, var email: String?, var nickname: String?, var latestUpdated: String?)
}
