package com.lorralix.commonpart.dialogFragments

import com.lorralix.meribee.R

/** A message with a single OK button. */
class OneChooseDialog(title: String = "", ok: String = "", okColor: Int? = null) :
    ChooseDialogFragment(R.layout.dialog_one_choose) {
    init {
        putArgs(title, null, ok, null, okColor)
    }
}
