/*
 * Checks an email address against one pattern after trimming surrounding whitespace.
 */
package com.lorralix.commonpart.utils

object CheckUtils {

    private val EMAIL = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$")

    fun checkEmail(email: String): Boolean = EMAIL.matches(email.trim())
}
