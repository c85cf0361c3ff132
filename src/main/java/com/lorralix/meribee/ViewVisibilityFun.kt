@file:JvmName("ViewVisibilityFun")

package com.lorralix.meribee

import android.view.View

// Argument form: gone(view). See ViewVisibility.kt for the receiver form.

fun gone(view: View) {
    view.visibility = View.GONE
}

fun visible(view: View) {
    view.visibility = View.VISIBLE
}

fun invisible(view: View) {
    view.visibility = View.INVISIBLE
}
