package com.lorralix.meribee.event

/** Tells the screens of a flow to close and return to the main screen. */
class FinishToHomeEvent
