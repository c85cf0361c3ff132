package com.lorralix.commonpart.dialogFragments

import com.lorralix.meribee.R

/** A header, a message and a single OK button. */
class OneContentChooseDialog(
    header: String = "",
    message: String = "",
    okText: String = "",
    okTextColor: Int? = null
) : ChooseDialogFragment(R.layout.dialog_one_content_choose) {
    init {
        putArgs(header, message, okText, null, okTextColor)
    }
}
