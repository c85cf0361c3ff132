package com.lorralix.meribee.event

/** Result of a gateway config save, matched by msgId. */
class ConfigEvent(val msgId: String?, val success: Boolean)
