/*
 * Sends the entered password through UserService and observes the returned LiveData with this
 * activity as lifecycle owner, so the callback only runs while the activity is active. On code
 * "10001" it empties the token in MyConfig and the stored session keys, drops the cached user, and
 * only then opens sign-in. Any other code is shown through ToastUtil and the screen stays open for
 * another try.
 */
package com.lorralix.meribee.rootview.meview

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import com.lorralix.meribee.BaseToolBarActivity
import com.lorralix.meribee.R
import com.lorralix.meribee.bean.MyConfig
import com.lorralix.meribee.databinding.ToolbarBinding
import com.lorralix.meribee.event.CloseEvent
import com.lorralix.meribee.gone
import com.lorralix.meribee.loginview.LoginPreActivity
import com.lorralix.meribee.net.ServiceCreator
import com.lorralix.meribee.net.UserService
import com.lorralix.meribee.net.apiRequest.DeleteAccountRequest
import com.lorralix.meribee.utils.DataStoreUtils
import com.lorralix.meribee.utils.ToastUtil
import org.greenrobot.eventbus.EventBus

/**
 * Account deletion, confirmed with the password. After the cloud deletes the account the session
 * ends as a logout does: the session keys are cleared, sign-in opens and CloseEvent closes the rest.
 */
class DeleteActivity : BaseToolBarActivity() {
    lateinit var password: EditText

    override fun initRootView() {
        super.initRootView()
        setContentView(R.layout.activity_delete)
    }

    override fun initView() {
        super.initView()
        initProgressBar()
        val head = ToolbarBinding.bind(findViewById(R.id.headView))
        initToolbar(head.toolBar)
        head.title.setText(R.string.delete_account_title)
        head.done.gone()
        password = findViewById(R.id.password)
        findViewById<TextView>(R.id.deleteAccount).setOnClickListener { doDelete() }
    }

    private fun doDelete() {
        val pwd = password.text.toString()
        // An empty password sends nothing and shows no message.
        if (pwd.isEmpty()) return
        // Paired with dismissProgress at the start of the callback, for both success and failure.
        showProgress()
        ServiceCreator.create(UserService::class.java).deleteAccount(DeleteAccountRequest(pwd)).observe(this) {
            dismissProgress()
            // Only "10001" counts as success; every other code goes to the toast below.
            if (it.code == "10001") {
                MyConfig.currentToken = ""
                // The stored keys are overwritten with empty strings, not removed.
                DataStoreUtils.putStringBlock("user_id", "")
                DataStoreUtils.putStringBlock("token", "")
                DataStoreUtils.putStringBlock("refresh_token", "")
                DataStoreUtils.putStringBlock("latestUpdated", "")
                DataStoreUtils.putStringBlock("last_gateway_id", "")
                MyConfig.user = null
                // Sign-in is started before CloseEvent is posted and this activity finishes, so a
                // screen remains once the others close.
                startActivity(Intent(this, LoginPreActivity::class.java))
                EventBus.getDefault().post(CloseEvent())
                finish()
            } else {
                ToastUtil.showStateCode(it.code)
            }
        }
    }
}
