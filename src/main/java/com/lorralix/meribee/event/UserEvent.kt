package com.lorralix.meribee.event

/**
 * UserRoleBeOwner, UserRoleBeManager, UserRoleBeGuest, UserRemove, UserTokenRemove, UserIcon,
 * UserNameUpdate.
 */
class UserEvent(val msg: String)
