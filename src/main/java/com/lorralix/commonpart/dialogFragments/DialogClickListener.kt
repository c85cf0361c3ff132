package com.lorralix.commonpart.dialogFragments

/**
 * Button callbacks of the choose dialogs. Overrides call super, so the base bodies stay empty.
 */
abstract class DialogClickListener {
    open fun onOkClick() {}
}
