package com.lorralix.meribee.net

/** The same cloud as [ServiceCreator]; both build their services there. */
object MeribeeServiceCreator {
    fun <T> create(service: Class<T>): T = ServiceCreator.create(service)
}
