/*
 * Drives the startup screen (LoadingActivity) and the sign-in screen under Robolectric against the
 * CloudServer and Broker that the tests can stop and start. signInOnScreen fills in and submits
 * the sign-in form, and start launches LoadingActivity and returns the screen it hands over to.
 * The tests read the session back through DataStoreUtils keys such as token, user_id,
 * last_gateway_id and the AppMqtt* entries. Each scenario signs in first, so that a token exists
 * before start runs, and then shapes the account or the stored gateway id to pick which screen
 * LoadingActivity chooses.
 */
package com.lorralix.meribee.loginview

import android.content.Intent
import android.view.View
import com.lorralix.meribee.AppTest
import com.lorralix.meribee.MyApplication
import com.lorralix.meribee.R
import com.lorralix.meribee.net.ServiceCreator
import com.lorralix.meribee.net.UserService
import com.lorralix.meribee.rootview.RootActivity
import com.lorralix.meribee.utils.DataStoreUtils
import com.lorralix.mqttpart.MqttManager
import com.lorralix.stubs.Broker
import com.lorralix.stubs.CloudServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LoadingActivityTest : AppTest() {
    /**
     * Reads a stored value by key. The assertions compare it with what sign-in, start or log-out
     * should have written or cleared.
     */
    private fun store(key: String) = DataStoreUtils.getString(key)

    /** Signs in on the sign-in screen; returns the screen it opened (null when it stayed). */
    private fun signInOnScreen(password: String = "demo1234"): Intent? {
        // setup() runs create, start and resume, so the form's views exist before the text is set.
        val screen = Robolectric.buildActivity(LoginPreActivity::class.java).setup().get()
        screen.email.setText("demo@lorralix.com")
        screen.password.setText(password)
        screen.signIn.performClick()
        // Either outcome ends the wait: the screen finishes when sign-in is accepted, and a toast
        // appears when it is refused. A refused sign-in therefore does not wait for a finish that
        // never comes.
        waitFor { screen.isFinishing || ShadowToast.getLatestToast() != null }
        // nextStartedActivity takes the intent off Robolectric's queue. It is null when the screen
        // started nothing, which is how a refused sign-in shows up.
        return shadowOf(screen).nextStartedActivity
    }

    /** Starts the app as the launcher does and waits for the screen it hands over to. */
    private fun start(): Pair<LoadingActivity, Intent> {
        val activity = Robolectric.buildActivity(LoadingActivity::class.java).setup().get()
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        return activity to shadowOf(activity).nextStartedActivity
    }

    @Test
    fun withoutTokenStartOpensSignIn() {
        // Without a stored token the choice is made during setup itself, so the test asserts at
        // once without waitFor.
        val activity = Robolectric.buildActivity(LoadingActivity::class.java).setup().get()
        assertEquals(LoginPreActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun signInStoresSessionAndOpensStart() {
        // An accepted sign-in opens LoadingActivity again rather than the main screen, and stores
        // user u1001 with both tokens.
        assertEquals(LoadingActivity::class.java.name, signInOnScreen()?.component?.className)
        assertEquals("u1001", store("user_id"))
        assertTrue(store("token").isNotEmpty() && store("refresh_token").isNotEmpty())
    }

    @Test
    fun refusedSignInShowsMessageAndStays() {
        // The refused password keeps the screen open, so no intent was started. The toast carries
        // code 40001 in the frame_request_failed_code text.
        assertEquals(null, signInOnScreen(password = "wrong"))
        assertEquals(MyApplication.application.getString(R.string.frame_request_failed_code, "40001"),
            ShadowToast.getTextOfLatestToast())
        assertEquals("", store("token"))
    }

    @Test
    fun localLoginEntryOpensGatewayScan() {
        val screen = Robolectric.buildActivity(LoginPreActivity::class.java).setup().get()
        // No request is needed: the tap opens the gateway scan screen at once.
        screen.findViewById<View>(R.id.localLogin).performClick()
        assertEquals(BindGatewayActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
    }

    @Test
    fun startConnectsToLastGatewayAndOpensMainScreen() {
        signInOnScreen()
        addGatewayToAccount()
        // Stores a gateway id that is on the account, so start can connect to that gateway
        // directly instead of offering the picker.
        DataStoreUtils.putStringBlock("last_gateway_id", "GW-0001")
        val (_, next) = start()
        assertEquals(RootActivity::class.java.name, next.component?.className)
        // The MQTT endpoint, username and password that the cloud handed out are stored, and the
        // client id starts with app- followed by the user id.
        assertEquals(listOf("127.0.0.1", "meribee-app", "cloud-broker-secret"),
            listOf(store("AppMqttEndpoint"), store("AppMqttUsername"), store("AppMqttPassword")))
        assertTrue(store("AppMqttClientID").startsWith("app-u1001"))
        assertEquals("GW-0001", store("last_gateway_id"))
        assertTrue(MqttManager.isConnected)
    }

    @Test
    fun startChoosesBindScreenByAccountGateways() {
        signInOnScreen()
        // An account with no gateways opens the picker in add mode. The defaults passed to
        // getBooleanExtra are the opposite of the expected value, so a missing extra fails the
        // test.
        val (_, first) = start()
        assertEquals(BindRemoteGatewayActivity::class.java.name, first.component?.className)
        assertTrue(first.getBooleanExtra("isAdd", false))
        // A stored endpoint skips the credentials request: the stored client id stays.
        DataStoreUtils.putStringBlock("AppMqttClientID", "earlier")
        addGatewayToAccount()
        val (_, second) = start()
        assertEquals(BindRemoteGatewayActivity::class.java.name, second.component?.className)
        // Once the account has a gateway but no last_gateway_id is stored, the picker opens in
        // choose mode, and its shared gatewayList holds the account's gateways.
        assertFalse(second.getBooleanExtra("isAdd", true))
        assertEquals(listOf("GW-0001"), BindRemoteGatewayActivity.gatewayList.map { it.deviceID })
        assertEquals("earlier", store("AppMqttClientID"))
    }

    @Test
    fun invalidTokenReturnsToSignInWithTokensCleared() {
        signInOnScreen()
        // One start establishes the session. Logging out through UserService then ends it on the
        // server while the tokens stay stored locally.
        start()
        assertEquals("10001", call(ServiceCreator.create(UserService::class.java).logout()).code)
        val (_, next) = start()
        // The stored token is now refused, so start falls back to sign-in and empties both tokens.
        assertEquals(LoginPreActivity::class.java.name, next.component?.className)
        assertEquals(listOf("", ""), listOf(store("token"), store("refresh_token")))
    }

    @Test
    fun failureOffersTryAgainAndLogOut() {
        signInOnScreen()
        addGatewayToAccount()
        DataStoreUtils.putStringBlock("last_gateway_id", "GW-0001")
        // With the broker down the connection fails. The screen then shows remote_connect_fail
        // with both a try-again button and a log-out button.
        Broker.stop()
        val activity = Robolectric.buildActivity(LoadingActivity::class.java).setup().get()
        waitFor { activity.binding.tryAgain.isShown && activity.binding.logout.isShown }
        assertEquals(activity.getString(R.string.remote_connect_fail), activity.binding.textView.text.toString())
        Broker.start()
        // After the broker is back, try again completes the hand-over to the main screen.
        activity.binding.tryAgain.performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(RootActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        // With the cloud down the start fails before connecting. Log out opens sign-in
        // synchronously and clears token, user_id and last_gateway_id.
        CloudServer.stop()
        val again = Robolectric.buildActivity(LoadingActivity::class.java).setup().get()
        waitFor { again.binding.logout.isShown }
        again.binding.logout.performClick()
        assertEquals(LoginPreActivity::class.java.name, shadowOf(again).nextStartedActivity.component?.className)
        assertEquals(listOf("", "", ""), listOf(store("token"), store("user_id"), store("last_gateway_id")))
    }
}
