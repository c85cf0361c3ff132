/*
 * Checks the profile screens' refusal rules. A blank or unchanged nickname sends no request. A
 * wrong password shows the cloud's refusal code and leaves both the screen and the account as they
 * were. An invalid token shows the code_40007 message. A new server-side avatar, detected by its
 * latestUpdated value, is downloaded on the next profile load.
 */
package com.lorralix.meribee.rootview.meview

import android.app.Activity
import android.content.Intent
import com.lorralix.meribee.AppTest
import com.lorralix.meribee.R
import com.lorralix.meribee.bean.MyConfig
import com.lorralix.meribee.loginview.ForgetPwdActivity
import com.lorralix.meribee.net.ApiServices
import com.lorralix.meribee.utils.DataStoreUtils
import com.lorralix.meribee.utils.OssUtils
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class UserRulesTest : AppTest() {
    @Test
    fun emptyOrUnchangedNicknameIsNotSent() {
        signIn()
        val edit = open(UserNameEditActivity::class.java, Intent().putExtra("name", "Demo User"))
        // A blank name neither finishes the editor nor shows its progress dialog, so no request
        // was started.
        edit.nameEdit.setText("  ")
        edit.head.done.performClick()
        assertFalse(edit.isFinishing || edit.progressbarDialog!!.isShowing)
        // The unchanged name closes the editor with RESULT_CANCELED instead of sending it.
        edit.nameEdit.setText("Demo User")
        edit.head.done.performClick()
        assertEquals(true to Activity.RESULT_CANCELED, edit.isFinishing to shadowOf(edit).resultCode)
    }

    @Test
    fun refusalsAreShownAndChangeNothing() {
        signIn()
        // Waits for the toast that carries the given refusal code.
        val refused = { code: String -> waitFor { ShadowToast.getTextOfLatestToast() == "Request failed (code $code)" } }
        val pwd = open(ForgetPwdActivity::class.java, Intent().putExtra("isUser", true))
        pwd.oldPwd.setText("wrong")
        pwd.newPwd.setText("honey5678")
        pwd.head.done.performClick()
        refused("40003")
        assertFalse(pwd.isFinishing)
        // Clearing the toasts keeps the next wait from being satisfied by the earlier 40003 toast.
        ShadowToast.reset()
        val delete = open(DeleteActivity::class.java)
        delete.password.setText("wrong")
        delete.findViewById<android.view.View>(R.id.deleteAccount).performClick()
        refused("40003")
        assertFalse(delete.isFinishing)
        // The password is unchanged and the account still exists, so the original sign-in is still
        // accepted.
        assertEquals("10001", signIn())

        // The token is made invalid both in memory and in storage, so the profile fetch uses it
        // and the screen shows the code_40007 text.
        MyConfig.currentToken = "no longer valid"
        DataStoreUtils.putStringBlock("token", "no longer valid")
        open(UserActivity::class.java)
        waitFor { ShadowToast.getTextOfLatestToast() == pwd.getString(R.string.code_40007) }
    }

    @Test
    fun avatarIsDownloadedWhenTheServerCopyChanged() {
        signIn()
        val image = MultipartBody.Part.createFormData("image", "a.jpg", byteArrayOf(1, 2, 3).toRequestBody())
        // Uploading straight through the API changes the server copy and its latestUpdated while
        // the stored value stays behind.
        assertEquals("10001", call(ApiServices.userService.updateUserIcon(image, "u1001".toRequestBody())).code)
        val latest = call(ApiServices.userService.getUserDetail()).data!!.user!!.latestUpdated
        assertNotEquals(latest, DataStoreUtils.getString("latestUpdated"))
        val profile = openProfile()
        val avatar = OssUtils.write(profile, "u1001")
        // The profile sees the mismatch, downloads the new bytes and stores the server's
        // latestUpdated.
        waitFor { avatar.exists() && DataStoreUtils.getString("latestUpdated") == latest }
        assertArrayEquals(byteArrayOf(1, 2, 3), avatar.readBytes())
    }
}
