/*
 * Tests the profile screen and the screens it opens: nickname editing, avatar picking and
 * cropping, password change, account deletion and log-out, all against the CloudServer. The file
 * also declares top-level helpers that UserRulesTest in the same package uses. open builds an
 * activity up to resumed, and openProfile also waits until the cloud profile has loaded.
 * startedForResult builds the screen that was started for a result, and returnResult hands that
 * screen's result back. Every test starts signed in through the @Before method.
 */
package com.lorralix.meribee.rootview.meview

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import com.lorralix.meribee.AppTest
import com.lorralix.meribee.R
import com.lorralix.meribee.bean.MyConfig
import com.lorralix.meribee.loginview.BindRemoteGatewayActivity
import com.lorralix.meribee.loginview.ForgetPwdActivity
import com.lorralix.meribee.loginview.LoginPreActivity
import com.lorralix.meribee.net.ApiServices
import com.lorralix.meribee.utils.DataStoreUtils
import com.lorralix.meribee.utils.OssUtils
import com.lorralix.stubs.CloudServer
import com.yalantis.ucrop.UCropActivity
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * These are the demo account's email and password. passwordIsChanged replaces PWD, and
 * deletedAccountSignsOut confirms the deletion with it.
 */
const val EMAIL = "demo@lorralix.com"
const val PWD = "demo1234"

/**
 * When the intent is null, Robolectric builds the activity with its default intent.
 */
fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(cls, intent).setup().get()

/**
 * The account field fills only once the profile fetched from the cloud has arrived, so checks made
 * after this see loaded values.
 */
fun AppTest.openProfile(): UserActivity = open(UserActivity::class.java).also { waitFor { it.binding.account.text.isNotEmpty() } }

/** Opens the screen [from] started for a result and returns its intent and the screen. */
fun <T : Activity> startedForResult(from: Activity, cls: Class<T>): Pair<Intent, T> {
    // Takes the intent that was started for a result off the queue. Opening the target with that
    // same intent gives it the caller's extras.
    val started = shadowOf(from).nextStartedActivityForResult.intent
    assertEquals(cls.name, started.component?.className)
    return started to open(cls, started)
}

/** Hands the result [done] finished with back to [to]. */
fun returnResult(to: Activity, started: Intent, done: Activity) =
    shadowOf(to).receiveResult(started, shadowOf(done).resultCode, shadowOf(done).resultIntent)

class UserActivityTest : AppTest() {
    @Before
    fun signedIn() = assertEquals("10001", signIn())

    @Test
    fun showsTheAccountFetchedFromTheCloud() {
        val profile = openProfile()
        assertEquals(EMAIL, profile.binding.account.text.toString())
        assertEquals("Demo User", profile.binding.nickname.text.toString())
    }

    @Test
    fun nicknameEditorOpensBeforeTheProfileHasLoaded() {
        // With the cloud down the profile never loads, yet the editor still opens, starting with
        // an empty name.
        CloudServer.stop()
        val profile = open(UserActivity::class.java)
        profile.binding.rlNickname.performClick()
        assertEquals("", startedForResult(profile, UserNameEditActivity::class.java).second.nameEdit.text.toString())
    }

    @Test
    fun editedNicknameIsSavedAndShownInProfileAndPicker() {
        // The picker opened with isAdd false shows the user name. Its user-info button opens the
        // profile, so the edit must reach both screens.
        val picker = open(BindRemoteGatewayActivity::class.java, Intent().putExtra("isAdd", false))
        waitFor { picker.binding.userName.text.toString() == "Demo User" }
        picker.binding.userInfo.performClick()
        val profile = open(UserActivity::class.java, shadowOf(picker).nextStartedActivity)
        profile.binding.rlNickname.performClick()
        val (intent, edit) = startedForResult(profile, UserNameEditActivity::class.java)
        edit.nameEdit.setText("Bee Keeper")
        edit.head.done.performClick()
        // The editor finishes only after saving. Its result then updates the profile, and the
        // picker, which is still open, shows the new name too.
        waitFor { edit.isFinishing }
        returnResult(profile, intent, edit)
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        assertEquals("Bee Keeper", profile.binding.nickname.text.toString())
        assertEquals("Bee Keeper", picker.binding.userName.text.toString())
        assertEquals("Bee Keeper", call(ApiServices.userService.getUserDetail()).data!!.user!!.nickname)
    }

    @Test
    fun pickedPhotoIsCroppedUploadedAndShown() {
        val profile = openProfile()
        // The picker intent goes out right away, with no permission prompt in between.
        profile.binding.rlPic.performClick() // at SDK 35 no storage permission is granted, and the picker needs none
        val pick = shadowOf(profile).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        // A 640x480 solid red image makes both the square crop and the colour of the shown picture
        // easy to check.
        val red = BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB).apply { createGraphics().run { color = java.awt.Color.RED; fillRect(0, 0, 640, 480) } }
        val photo = File(profile.cacheDir, "photo.png").also { ImageIO.write(red, "png", it) }
        // The picked file's uri is returned as the pick result, and the profile answers by
        // starting the UCrop cropper.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        val (crop, cropper) = startedForResult(profile, UCropActivity::class.java)
        returnResult(profile, crop, cropper)
        // The path where the profile stores the avatar for user u1001. It exists, and
        // latestUpdated is stored, once the upload has gone through.
        val avatar = OssUtils.write(profile, "u1001")
        waitFor { avatar.exists() && DataStoreUtils.getString("latestUpdated").isNotEmpty() }
        // The stored avatar is square and at most 300 pixels wide.
        ImageIO.read(avatar).let { assertTrue(it.width == it.height && it.width <= 300) }
        waitFor { (profile.binding.userPic.drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0)?.let { Color.red(it) > 200 && Color.green(it) < 50 } == true }
    }

    @Test
    fun passwordIsChanged() {
        val profile = openProfile()
        profile.binding.rlChangePwd.performClick()
        val (_, pwd) = startedForResult(profile, ForgetPwdActivity::class.java)
        // The change-password screen receives the account email from the profile.
        assertEquals(EMAIL, pwd.intent.getStringExtra("email"))
        pwd.oldPwd.setText(PWD)
        pwd.newPwd.setText("honey5678")
        pwd.head.done.performClick()
        waitFor { pwd.isFinishing }
        // After a successful change the old password no longer matters: signing in with the new
        // one returns 10001.
        assertEquals(profile.getString(R.string.pwd_changed), ShadowToast.getTextOfLatestToast())
        assertEquals("10001", signIn("honey5678"))
    }

    @Test
    fun deletedAccountSignsOut() {
        val profile = openProfile()
        profile.binding.rlDelete.performClick()
        // The delete screen is started normally rather than for a result.
        val delete = open(DeleteActivity::class.java, shadowOf(profile).nextStartedActivity)
        delete.password.setText(PWD)
        delete.findViewById<android.view.View>(R.id.deleteAccount).performClick()
        waitFor { delete.isFinishing }
        assertEquals(LoginPreActivity::class.java.name, shadowOf(delete).nextStartedActivity.component?.className)
        // Deletion closes the profile too and clears the stored token. The same sign-in is then
        // refused with 40001, as an unknown account is.
        assertTrue(profile.isFinishing)
        assertEquals("", DataStoreUtils.getString("token"))
        assertEquals("40001", signIn())
    }

    @Test
    fun logoutEndsTheSession() {
        // The token is kept so it can be put back after log-out. That shows the server itself
        // refuses it afterwards with 40007.
        val token = MyConfig.currentToken
        val profile = openProfile()
        profile.binding.logout.performClick()
        waitFor { profile.isFinishing }
        assertEquals(LoginPreActivity::class.java.name, shadowOf(profile).nextStartedActivity.component?.className)
        assertEquals("" to "", MyConfig.currentToken to DataStoreUtils.getString("token"))
        MyConfig.currentToken = token
        assertEquals("40007", call(ApiServices.userService.getUserDetail()).code)
    }
}
