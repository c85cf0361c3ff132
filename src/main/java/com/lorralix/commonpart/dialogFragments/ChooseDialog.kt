package com.lorralix.commonpart.dialogFragments

import com.lorralix.meribee.R

/** A question with OK and cancel buttons. */
class ChooseDialog(title: String = "", ok: String = "", cancel: String = "", okColor: Int? = null) :
    ChooseDialogFragment(R.layout.dialog_choose) {
    init {
        putArgs(title, null, ok, cancel, okColor)
    }
}
