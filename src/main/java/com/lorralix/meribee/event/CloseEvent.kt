package com.lorralix.meribee.event

/** Tells every open screen to finish (log out, account deleted). */
class CloseEvent
