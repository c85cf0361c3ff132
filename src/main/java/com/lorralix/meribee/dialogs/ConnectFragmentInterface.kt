package com.lorralix.meribee.dialogs

/** What a connect listener may do with the dialog it is cancelling. */
interface ConnectFragmentInterface {
    fun dismiss()
}
