package com.lorralix.meribee

import android.app.Dialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Lifecycle
import com.lorralix.meribee.bean.MyConfig
import com.lorralix.meribee.event.GatewayEvent
import com.lorralix.meribee.event.MqttConnectEvent
import com.lorralix.meribee.event.UserEvent
import com.lorralix.meribee.utils.ToastUtil
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * BaseActivity plus a toolbar, a busy dialog, a dialog presenter and the connection hooks, which
 * the base calls from gateway, user and MQTT events. Every hook has a default, so a screen
 * overrides only what it needs.
 */
abstract class BaseToolBarActivity : BaseActivity() {

    companion object {
        const val LOST_MQTT = 0
        const val LOST_GATEWAY = 1
    }

    @JvmField
    var progressbarDialog: Dialog? = null

    fun getProgressbarDialog(): Dialog? = progressbarDialog

    val dialogFragmentPresenter: DialogFragmentPresenter by lazy { DialogFragmentPresenter(this) }

    fun initToolbar(toolBar: Toolbar, icon: Int = R.mipmap.back) {
        toolBar.setNavigationIcon(icon)
        toolBar.setNavigationOnClickListener { onNavigationOnClick() }
    }

    /** Toolbar navigation click; closes the screen. */
    open fun onNavigationOnClick() {
        finish()
    }

    fun initProgressBar() {
        if (progressbarDialog == null) progressbarDialog = ProgressDialogs.create(this)
    }

    /** Does nothing before initProgressBar. */
    fun showProgress() {
        ProgressDialogs.show(progressbarDialog)
    }

    /** Safe before initProgressBar and from any thread. */
    fun dismissProgress() {
        ProgressDialogs.dismiss(progressbarDialog)
    }

    override fun onResume() {
        super.onResume()
        doOnResume()
    }

    override fun onDestroy() {
        progressbarDialog?.let { if (it.isShowing) it.dismiss() }
        super.onDestroy()
    }

    /** The MQTT session (LOST_MQTT) or the current gateway (LOST_GATEWAY) was lost. */
    open fun doLostConnect(type: Int) {
        toastIfShown(R.string.frame_connect_lost)
    }

    open fun doOnResume() {}

    /** The current gateway was reset. */
    open fun doResetGwCloud() {
        toastIfShown(R.string.frame_gateway_reset)
    }

    /** The user became owner of the current gateway. */
    open fun doUserBeOwner() {}

    /** The user was removed from the current gateway. */
    open fun doUserDeleteFromGateway() {
        toastIfShown(R.string.frame_user_removed)
    }

    /** Only the screen in front tells the user, not every screen on the back stack. */
    private fun toastIfShown(resId: Int) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) ToastUtil.showToast(resId)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFrameMqttConnectEvent(event: MqttConnectEvent) {
        if (event.msg == MqttConnectEvent.MQTT_CONNECT_LOST) doLostConnect(LOST_MQTT)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFrameGatewayEvent(event: GatewayEvent) {
        when (event.msg) {
            "GatewayOffline" -> doLostConnect(LOST_GATEWAY)
            "GatewayReset" -> doResetGwCloud()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFrameUserEvent(event: UserEvent) {
        // The role pushed by the gateway replaces the current one, which ToastUtil.checkUserPermission reads.
        when (event.msg) {
            "UserRoleBeOwner" -> {
                MyConfig.currentRole = "owner"
                doUserBeOwner()
            }
            "UserRoleBeManager" -> MyConfig.currentRole = "manager"
            "UserRoleBeGuest" -> MyConfig.currentRole = "guest"
            "UserRemove" -> doUserDeleteFromGateway()
        }
    }
}
