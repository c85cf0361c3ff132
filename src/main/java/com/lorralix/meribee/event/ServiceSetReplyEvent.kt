package com.lorralix.meribee.event

/** Result of a device service call or property set. */
class ServiceSetReplyEvent(val id: String?, val code: Int?)
