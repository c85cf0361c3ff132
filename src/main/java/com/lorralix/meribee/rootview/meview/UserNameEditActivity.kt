/*
 * The current nickname is read in initData and written into the field in initView, so initData
 * must run first. Save trims the input and sends it through UserService only when it is non-empty
 * and differs from the old name. The cached user, the UserEvent and the caller's result are
 * updated only when the reply code is "10001"; any other code leaves everything unchanged and
 * shows a toast.
 */
package com.lorralix.meribee.rootview.meview

import android.content.Intent
import android.widget.EditText
import com.lorralix.meribee.BaseToolBarActivity
import com.lorralix.meribee.R
import com.lorralix.meribee.bean.MyConfig
import com.lorralix.meribee.databinding.ToolbarBinding
import com.lorralix.meribee.event.UserEvent
import com.lorralix.meribee.net.ServiceCreator
import com.lorralix.meribee.net.UserService
import com.lorralix.meribee.net.apiRequest.NicknameRequest
import com.lorralix.meribee.utils.ToastUtil
import org.greenrobot.eventbus.EventBus

/**
 * Nickname editor. Extras: "title" and "name" (the current nickname). A saved name is written to
 * MyConfig.user and announced with UserEvent("UserNameUpdate"); the result is RESULT_OK with
 * "newName". An empty or unchanged name is not sent.
 */
class UserNameEditActivity : BaseToolBarActivity() {
    lateinit var head: ToolbarBinding
    lateinit var nameEdit: EditText
    /**
     * Empty when the "name" extra is absent; it is compared untrimmed with the trimmed input.
     */
    private var oldName = ""

    override fun initRootView() {
        super.initRootView()
        setContentView(R.layout.activity_name_edit)
    }

    override fun initData() {
        super.initData()
        oldName = intent.getStringExtra("name") ?: ""
    }

    override fun initView() {
        super.initView()
        initProgressBar()
        head = ToolbarBinding.bind(findViewById(R.id.headView))
        initToolbar(head.toolBar)
        head.title.text = intent.getStringExtra("title") ?: ""
        head.done.setText(R.string.save)
        head.done.setOnClickListener { doSave() }
        nameEdit = findViewById(R.id.nameEdit)
        nameEdit.setText(oldName)
    }

    private fun doSave() {
        // Trimming means surrounding spaces neither count as a change nor reach the server: old
        // "Ann" with input " Ann " finishes without a request.
        val name = nameEdit.text.toString().trim()
        // An empty name is ignored silently, and the screen stays open.
        if (name.isEmpty()) return
        if (name == oldName) {
            // No result is set here, so the caller gets RESULT_CANCELED, and no event is posted.
            finish()
            return
        }
        showProgress()
        ServiceCreator.create(UserService::class.java).updateNickname(NicknameRequest(name)).observe(this) {
            dismissProgress()
            if (it.code == "10001") {
                // When no user is cached this write is skipped, but the event and the result still
                // go out.
                MyConfig.user?.nickname = name
                EventBus.getDefault().post(UserEvent("UserNameUpdate"))
                setResult(RESULT_OK, Intent().putExtra("newName", name))
                finish()
            } else {
                // On failure the screen stays open with the edited text, so the user can retry.
                ToastUtil.showStateCode(it.code)
            }
        }
    }
}
