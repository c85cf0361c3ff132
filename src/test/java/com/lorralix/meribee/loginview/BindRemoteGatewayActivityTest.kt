/*
 * Drives the cloud side of binding. The test signs in at CloudServer, lets LoadingActivity choose
 * the gateway screen, and connects through the broker with the cloud credentials. LoadingActivity
 * sends isAdd true only when the account has no gateway, so started(gateway = false) lands in add
 * mode. There a tapped gateway is registered with the account before RootActivity opens. Other
 * tests check the connect list fetched from the cloud, one failure dialog per attempt, and the
 * handling of refused registrations and bind codes.
 */
package com.lorralix.meribee.loginview

import android.content.Intent
import androidx.core.view.isVisible
import com.lorralix.meribee.AppTest
import com.lorralix.meribee.R
import com.lorralix.meribee.bean.MyConfig
import com.lorralix.meribee.rootview.RootActivity
import com.lorralix.meribee.rootview.meview.UserActivity
import com.lorralix.meribee.utils.DataStoreUtils
import com.lorralix.mqttpart.MqttConfig
import com.lorralix.stubs.Broker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class BindRemoteGatewayActivityTest : AppTest() {
    /** The gateway screen the start screen opens for the signed-in account. */
    private fun started(gateway: Boolean): BindRemoteGatewayActivity {
        signIn()
        if (gateway) addGatewayToAccount()
        val loading = Robolectric.buildActivity(LoadingActivity::class.java).setup().get()
        // Peeking leaves the intent queued for the line below.
        waitFor { shadowOf(loading).peekNextStartedActivity() != null }
        val intent = shadowOf(loading).nextStartedActivity
        // The default equals gateway, so a missing extra fails here too: the test expects !gateway
        // but would read gateway.
        assertEquals(!gateway, intent.getBooleanExtra("isAdd", gateway))
        return Robolectric.buildActivity(BindRemoteGatewayActivity::class.java, intent).setup().get()
    }

    private fun opened(activity: BindRemoteGatewayActivity) = shadowOf(activity).nextStartedActivity?.component?.className

    @Test
    fun accountGatewayConnectsThroughCloudBroker() {
        val screen = started(gateway = true)
        // The account's display name, loaded from the cloud.
        waitFor { screen.binding.userName.text.toString() == "Demo User" }
        screen.binding.userInfo.performClick()
        assertEquals(UserActivity::class.java.name, opened(screen))
        tapFirst(screen.binding.rcv)
        waitFor { opened(screen) == RootActivity::class.java.name }
        assertEquals("GW-0001", DataStoreUtils.getString("last_gateway_id"))
        // Cloud credentials rather than the local "gateway-local" ones, and cloud mode.
        assertEquals("meribee-app" to false, MqttConfig.userName to MqttConfig.isLocal)
    }

    @Test
    fun connectListIsFetchedFromTheCloud() {
        signIn()
        addGatewayToAccount()
        // gatewayList is shared by all instances, so the screen must refill it itself.
        BindRemoteGatewayActivity.gatewayList.clear() // as a scan of the add screen leaves it
        val screen = Robolectric.buildActivity(BindRemoteGatewayActivity::class.java, Intent().putExtra("isAdd", false)).setup().get()
        waitFor { screen.binding.rcv.findViewHolderForAdapterPosition(0) != null }
        assertEquals(listOf("GW-0001"), BindRemoteGatewayActivity.gatewayList.map { it.deviceID })
    }

    @Test
    fun failedConnectShowsOneDialog() {
        val screen = started(gateway = true)
        // Stopped once the screen is up, so only the MQTT connect fails.
        Broker.stop()
        tapFirst(screen.binding.rcv)
        waitFor { screen.remoteConnectFailDialog?.isAdded == true }
        // A second tap while the failure dialog shows must not add another dialog.
        tapFirst(screen.binding.rcv)
        waitFor { !screen.connectDialog!!.isShowing }
        assertEquals(1, shown(screen).size)
    }

    @Test
    fun newGatewayIsAddedToAccountAndOpensMainScreen() {
        val screen = started(gateway = false)
        screen.binding.addGw.performClick()
        tapFirst(screen.binding.rcv)
        waitFor { opened(screen) == RootActivity::class.java.name }
        assertEquals("GW-0001", DataStoreUtils.getString("last_gateway_id"))
        // A fresh start screen lists the account's gateways, which now include the new one.
        assertEquals(listOf("GW-0001"), Robolectric.buildActivity(LoadingActivity::class.java).setup().get().let { l ->
            waitFor { l.list != null }; l.list!!.map { it.deviceId } })
    }

    @Test
    fun addFromConnectListClosesIt() {
        val list = started(gateway = true)
        // The header's right icon opens the add screen; its intent starts that screen on the next
        // line.
        list.binding.headView.rightIv.performClick()
        val add = Robolectric.buildActivity(BindAddRemoteGatewayActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        tapFirst(add.binding.rcv)
        waitFor { list.isFinishing && add.isFinishing }
        assertEquals(RootActivity::class.java.name, shadowOf(add).nextStartedActivity?.component?.className)
    }

    @Test
    fun refusedCloudRegistrationClosesTheConnectDialog() {
        val list = started(gateway = true)
        list.binding.headView.rightIv.performClick()
        val add = Robolectric.buildActivity(BindAddRemoteGatewayActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        // The cloud refuses this token, and the toast must show the 40007 message.
        MyConfig.currentToken = "expired"
        tapFirst(add.binding.rcv)
        waitFor { ShadowToast.getTextOfLatestToast() == add.getString(R.string.code_40007) }
        assertFalse(add.connectDialog!!.isShowing)
    }

    @Test
    fun bindCodesShowTheirDialogsAndBackReturnsToIntro() {
        val screen = started(gateway = false)
        screen.binding.addGw.performClick()
        waitFor { screen.binding.rcv.findViewHolderForAdapterPosition(0) != null }
        // One answer per tap: 6620 must lead to bind_tip, and 6621 to bind_other_tip.
        BindAnswers("""{"method":"bindCloudReply","code":6620}""", """{"method":"bindCloudReply","code":6621}""").use {
            tapFirst(screen.binding.rcv)
            waitFor { shown(screen).any { it.endsWith(screen.getString(R.string.bind_tip)) } }
            tapFirst(screen.binding.rcv)
            waitFor { shown(screen).any { it.endsWith(screen.getString(R.string.bind_other_tip)) } }
        }
        // In add mode, back returns to the intro view instead of closing the screen.
        screen.onBackPressed()
        assertTrue(screen.binding.llAddGw.isVisible && !screen.isFinishing)
    }
}
