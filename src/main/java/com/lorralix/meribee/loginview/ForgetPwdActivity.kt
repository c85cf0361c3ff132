/*
 * initRootView sets the layout, and initView binds the toolbar, the account line and both password
 * fields. The toolbar's done button runs doChange, which validates the input, shows progress,
 * calls changePassword and handles the single answer.
 */
package com.lorralix.meribee.loginview

import android.widget.EditText
import android.widget.TextView
import com.lorralix.meribee.BaseToolBarActivity
import com.lorralix.meribee.R
import com.lorralix.meribee.databinding.ToolbarBinding
import com.lorralix.meribee.net.ServiceCreator
import com.lorralix.meribee.net.UserService
import com.lorralix.meribee.net.apiRequest.PasswordRequest
import com.lorralix.meribee.utils.ToastUtil

/**
 * Password change of the signed-in user. Extras: "email" (shown when given) and "isUser".
 * The toolbar's done sends the current and the new password; success closes the screen.
 */
class ForgetPwdActivity : BaseToolBarActivity() {
    lateinit var head: ToolbarBinding
    lateinit var oldPwd: EditText
    lateinit var newPwd: EditText

    override fun initRootView() {
        super.initRootView()
        setContentView(R.layout.activity_forget_pwd)
    }

    override fun initView() {
        super.initView()
        initProgressBar()
        head = ToolbarBinding.bind(findViewById(R.id.headView))
        initToolbar(head.toolBar)
        head.title.setText(R.string.pwd_title)
        head.done.setText(R.string.save)
        head.done.setOnClickListener { doChange() }
        findViewById<TextView>(R.id.account).text = intent.getStringExtra("email") ?: ""
        oldPwd = findViewById(R.id.oldPwd)
        newPwd = findViewById(R.id.newPwd)
    }

    private fun doChange() {
        val old = oldPwd.text.toString()
        val new = newPwd.text.toString()
        // If either field is empty, nothing is sent and no message is shown. Passwords are sent
        // exactly as typed, without trimming.
        if (old.isEmpty() || new.isEmpty()) return
        showProgress()
        // The call adapter posts one Wrapper even on a network or HTTP failure, so this observer
        // clears the progress whatever the outcome.
        ServiceCreator.create(UserService::class.java).changePassword(PasswordRequest(old, new)).observe(this) {
            dismissProgress()
            if (it.code == "10001") {
                ToastUtil.showToast(R.string.pwd_changed)
                // A caller that started this screen for a result gets RESULT_OK only after
                // "10001". Any other code keeps the screen open and shows a toast.
                setResult(RESULT_OK)
                finish()
            } else {
                ToastUtil.showStateCode(it.code)
            }
        }
    }
}
