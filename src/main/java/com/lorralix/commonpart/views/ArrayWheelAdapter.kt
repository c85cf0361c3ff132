package com.lorralix.commonpart.views

/** Wheel items from a list; item index is the list index. */
class ArrayWheelAdapter<T>(private val items: List<T>) : WheelAdapter<T> {
    override fun getItemsCount(): Int = items.size
    override fun getItem(index: Int): T = items[index]
}
