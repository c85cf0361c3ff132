package com.lorralix.meribee.event

/** The gateway's answer to a device add (permit join) request. */
class AddReplyEvent(val id: String?, val code: Int)
