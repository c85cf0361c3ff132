package com.lorralix.meribee.event

/** Result of an install-code join request. */
class InstallCodeEvent(val id: String?, val success: Boolean)
