/*
 * Shortcut that builds a new UserService every time userService is read.
 */
package com.lorralix.meribee.net

object ApiServices {
    val userService: UserService get() = ServiceCreator.create(UserService::class.java)
}
