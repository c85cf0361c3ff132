package com.lorralix.commonpart.views

/** Items shown by a WheelView. */
interface WheelAdapter<T> {
    fun getItemsCount(): Int
    fun getItem(index: Int): T
}
