package com.lorralix.meribee.loginview

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.lorralix.meribee.R
import com.lorralix.meribee.bean.MyConfig
import com.lorralix.meribee.event.MqttConnectEvent
import com.lorralix.meribee.net.ServiceCreator
import com.lorralix.meribee.net.UserService
import com.lorralix.meribee.net.apiRequest.LoginRequest
import com.lorralix.meribee.utils.DataStoreUtils
import com.lorralix.meribee.utils.ToastUtil
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Sign-in with e-mail and password. On success the session keys are stored and LoadingActivity
 * takes over (MQTT credentials, gateways); a refusal shows the cloud's message and stays here.
 * The local path opens BindGatewayActivity.
 */
class LoginPreActivity : BaseLoginActivity() {
    lateinit var email: EditText
    lateinit var password: EditText
    lateinit var signIn: Button

    override fun initRootView() {
        super.initRootView()
        setContentView(R.layout.activity_login_pre)
    }

    override fun initView() {
        super.initView()
        email = findViewById(R.id.email)
        password = findViewById(R.id.password)
        signIn = findViewById(R.id.signIn)
        signIn.setOnClickListener { signIn() }
        findViewById<TextView>(R.id.localLogin).setOnClickListener {
            startActivity(Intent(this, BindGatewayActivity::class.java))
        }
    }

    private fun signIn() {
        val account = email.text.toString().trim()
        val pwd = password.text.toString()
        if (account.isEmpty() || pwd.isEmpty()) return
        // Disabled while the request runs, so a second tap cannot send it twice.
        signIn.isEnabled = false
        ServiceCreator.create(UserService::class.java).login(LoginRequest(account, pwd)).observe(this) {
            signIn.isEnabled = true
            val data = it.data
            if (it.code == "10001" && data != null) {
                // Written before LoadingActivity starts, because it reads the token back at once.
                DataStoreUtils.putStringBlock("token", data.token)
                DataStoreUtils.putStringBlock("user_id", data.userId)
                DataStoreUtils.putStringBlock("refresh_token", data.refreshToken)
                MyConfig.currentToken = data.token
                startActivity(Intent(this, LoadingActivity::class.java))
                finish()
            } else {
                ToastUtil.showStateCode(it.code)
            }
        }
    }

    // A local gateway login ends on the main screen; this screen is not left below it.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getMqttEvent(event: MqttConnectEvent) {
        if (event.msg == MqttConnectEvent.MQTT_CONNECTED) {
            finish()
        }
    }
}
