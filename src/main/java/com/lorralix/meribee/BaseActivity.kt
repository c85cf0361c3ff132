package com.lorralix.meribee

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.lorralix.meribee.event.FinishToHomeEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Screen frame: initRootView (content view), initData, initView, all from onCreate in that order.
 * The activity is registered with EventBus after initView, so subscribers never see fields that
 * initData has not set yet, and unregistered in onDestroy.
 */
abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initRootView()
        initData()
        initView()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    open fun initRootView() {}

    open fun initData() {}

    open fun initView() {}

    /**
     * Screens above the main screen close; the main screen overrides this to stay. It is also the
     * subscriber that lets every subclass register, with or without its own @Subscribe methods.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun finishToHome(event: FinishToHomeEvent) {
        finish()
    }

    override fun onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onDestroy()
    }
}
