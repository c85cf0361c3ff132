@file:JvmName("ViewVisibilityExt")

package com.lorralix.meribee

import android.view.View

// Receiver form: view.gone(). The argument form gone(view) lives in ViewVisibilityFun.kt, a
// separate file facade, because both compile to the same static signature.

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}
