package com.lorralix.meribee.loginview

import androidx.appcompat.widget.Toolbar
import com.lorralix.meribee.BaseActivity
import com.lorralix.meribee.DialogFragmentPresenter
import com.lorralix.meribee.R
import com.lorralix.meribee.event.FinishToHomeEvent

/**
 * Frame of the sign-in screens: BaseActivity's init order and EventBus registration, a toolbar
 * and a dialog presenter. These screens sit below the main screen, so finishToHome leaves them.
 */
abstract class BaseLoginActivity : BaseActivity() {

    val dialogFragmentPresenter: DialogFragmentPresenter by lazy { DialogFragmentPresenter(this) }

    fun initToolbar(toolBar: Toolbar, icon: Int = R.mipmap.back) {
        toolBar.setNavigationIcon(icon)
        toolBar.setNavigationOnClickListener { onNavigationOnClick() }
    }

    /** Toolbar navigation click; closes the screen. */
    open fun onNavigationOnClick() {
        finish()
    }

    override fun finishToHome(event: FinishToHomeEvent) {}
}
