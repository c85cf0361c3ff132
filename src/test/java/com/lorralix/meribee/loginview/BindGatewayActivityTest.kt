package com.lorralix.meribee.loginview

import android.view.View
import com.lorralix.meribee.AppSettings
import com.lorralix.meribee.AppTest
import com.lorralix.meribee.R
import com.lorralix.meribee.bean.MyConfig
import com.lorralix.meribee.rootview.RootActivity
import com.lorralix.meribee.udp.UdpClient
import com.lorralix.meribee.utils.DataStoreUtils
import com.lorralix.meribee.utils.MqttTopicUtils
import com.lorralix.sockpart.KtUdpClient
import com.lorralix.sockpart.UdpReceiveListener
import com.lorralix.stubs.Broker
import com.lorralix.stubs.GatewayUdp
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class BindGatewayActivityTest : AppTest() {
    private val user = "GatewayUsername_GW-0001"
    private val pwd = "GatewayPassword_GW-0001"
    private val activity by lazy { Robolectric.buildActivity(BindGatewayActivity::class.java).setup().get() }
    /**
     * Takes the started intent off the queue, so each call reports the next one, or null.
     */
    private fun opened() = shadowOf(activity).nextStartedActivity?.component?.className

    @Test
    fun newGatewayIsBoundAndOpensMainScreen() {
        tapFirst(activity.binding.rcv)
        waitFor { opened() == RootActivity::class.java.name }
        assertEquals("gateway-local", DataStoreUtils.getString(user))
        assertEquals("local-secret", DataStoreUtils.getString(pwd))
        assertTrue(MyConfig.local && MyConfig.gwConnect && MyConfig.currentRole == "owner")
    }

    @Test
    fun savedCredentialsConnectWithoutBindAndFailureShowsDialog() {
        // Stored credentials make the tap connect without a bind.
        DataStoreUtils.putStringBlock(user, "gateway-local")
        DataStoreUtils.putStringBlock(pwd, "local-secret")
        waitFor { activity.binding.rcv.findViewHolderForAdapterPosition(0) != null }
        GatewayUdp.stop()
        Broker.stop()
        tapFirst(activity.binding.rcv)
        waitFor { activity.supportFragmentManager.findFragmentByTag("localConnectFailDialog") != null }
        // Only the broker comes back, so the next tap succeeds without UDP, using the saved
        // credentials.
        Broker.start()
        activity.gatewayList[0].subList.add("GW-0002") // a gateway reached through this one
        tapFirst(activity.binding.rcv)
        waitFor { opened() == RootActivity::class.java.name }
        // subGwIds must hold the same ids as the gateway's subList, here [GW-0002].
        assertEquals(listOf("GW-0002") to listOf("GW-0002"), MqttTopicUtils.subGwIds to activity.gatewayList[0].subList)
    }

    @Test
    fun unresolvableScanTargetAndReceiveWithoutSocketCrashNoThread() {
        // A thread-safe list, because the handler runs on background threads.
        val crashes = CopyOnWriteArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            UdpClient.close() // the scan opens its socket again, for the new target
            // A name under .invalid never resolves, so sending the scan fails; the test requires
            // that no thread crashes over it.
            AppSettings.udpTarget = "gateway.invalid"
            activity // its scan is sent every second
            Thread.sleep(1500)
            UdpClient.close()
            // A receive after close, when the socket no longer exists.
            KtUdpClient.INSTANCE.receive(object : UdpReceiveListener { override fun receive(ip: String, msg: String) {} })
            Thread.sleep(500)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun refusedOrUndecryptableBindSavesNothing() {
        waitFor { activity.binding.rcv.findViewHolderForAdapterPosition(0) != null }
        // One answer per tap: first a success whose credentials cannot be decrypted, then a
        // refusal with code 1.
        BindAnswers("""{"method":"bindReply","code":200,"username":"AAAA","passwd":"AAAA"}""", """{"method":"bindReply","code":1}""").use {
            tapFirst(activity.binding.rcv)
            tapFirst(activity.binding.rcv)
            waitFor { shown(activity).contains(activity.getString(R.string.bind_other_tip) + "|") }
        }
        assertEquals("", DataStoreUtils.getString(user))
        assertNull(opened())
    }

    @Test
    fun tenTapsOnTheEyeClearSavedCredentials() {
        DataStoreUtils.putStringBlock(user, "gateway-local")
        waitFor { activity.binding.rcv.findViewHolderForAdapterPosition(0) != null }
        // Nine taps open nothing; the tenth opens the confirmation dialog.
        repeat(9) { activity.binding.headView.rightIv.performClick() }
        assertNull(ShadowDialog.getLatestDialog())
        activity.binding.headView.rightIv.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ok).performClick()
        assertEquals("", DataStoreUtils.getString(user))
    }
}
