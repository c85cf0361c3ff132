package com.lorralix.meribee.event

/** A device event (e.g. a button press) reported by the gateway. */
class EventPostEvent(val id: String?, val deviceId: String, val identifier: String)
