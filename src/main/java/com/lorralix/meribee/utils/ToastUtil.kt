package com.lorralix.meribee.utils

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.lorralix.meribee.MyApplication
import com.lorralix.meribee.R
import com.lorralix.meribee.bean.MyConfig

object ToastUtil {

    private val mainHandler = Handler(Looper.getMainLooper())

    fun showToast(resId: Int) {
        show(MyApplication.application.getString(resId))
    }

    /** A readable message for a cloud API code other than "10001" (success). */
    fun showStateCode(code: String?) {
        val app = MyApplication.application
        val text = when {
            code.isNullOrEmpty() -> app.getString(R.string.frame_request_failed)
            code == "40007" -> app.getString(R.string.code_40007)
            else -> app.getString(R.string.frame_request_failed_code, code)
        }
        show(text)
    }

    /**
     * Owners and managers of the current gateway may change scenes and rooms; anyone else (a
     * guest) gets a message and false.
     */
    fun checkUserPermission(): Boolean {
        return when (MyConfig.currentRole) {
            "owner", "manager" -> true
            else -> {
                showToast(R.string.frame_no_permission)
                false
            }
        }
    }

    private fun show(text: String) {
        val block = { Toast.makeText(MyApplication.application, text, Toast.LENGTH_SHORT).show() }
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }
}
