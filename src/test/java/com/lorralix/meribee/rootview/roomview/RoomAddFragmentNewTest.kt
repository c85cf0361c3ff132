/*
 * Drives RoomActivity directly with an isAdd flag and the group "group_1" against a connected
 * gateway, and checks the room editor RoomAddFragmentNew. It covers how the name field trims and
 * cuts, which devices are offered, and how rows move between the in-room section and the rest. It
 * also covers what an unanswered or refused save does and how ids with no known device are
 * handled. Results are read back from GroupManager, from the editor's adapter rows and from the
 * dialogs it shows; page, openEditor, ids, move, row, waitFor and timesOut come from RoomScreens.
 */
package com.lorralix.meribee.rootview.roomview

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.lorralix.commonpart.dialogFragments.ChooseDialog
import com.lorralix.meribee.R
import com.lorralix.meribee.bean.GroupManager
import com.lorralix.meribee.dialogs.SavedDialog
import com.lorralix.meribee.dialogs.UnfinishedDialog
import com.lorralix.meribee.listeners.MqttListenerImp
import com.lorralix.meribee.utils.MqttTopicUtils
import com.lorralix.stubs.GatewayStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The room editor's rules: the name, which devices may join, and the moves between the two sections. */
class RoomAddFragmentNewTest : RoomScreens() {
    private val light = "00158D0000A1B201"; private val socket = "00158D0000A1B202"
    private val thermostat = "00158D0000A1B206"; private val curtain = "00158D0000A1B207"

    /**
     * Connects first so the activity starts with a gateway; the groupId extra is sent in add mode
     * too.
     */
    private fun direct(add: Boolean): RoomActivity {
        connectGateway()
        val intent = Intent(RuntimeEnvironment.getApplication(), RoomActivity::class.java)
        return Robolectric.buildActivity(RoomActivity::class.java, intent.putExtra("isAdd", add).putExtra("groupId", "group_1")).setup().get()
    }

    @Test
    fun leadingSpaceClearsSaveNeedsANameAndNamesAreCutTo20() {
        val a = direct(add = true)
        val f = page<RoomAddFragmentNew>(a)
        val save = f.binding.headView.done
        assertFalse(save.isEnabled)
        // A name that starts with a space is refused outright: the field is emptied rather than
        // trimmed, so save stays off.
        f.roomName.setText(" Hall")
        assertEquals("", f.roomName.text.toString())
        assertFalse(save.isEnabled)
        f.roomName.setText("Living and sleeping room")
        assertTrue(save.isEnabled)
        save.performClick()
        // Saving adds a second group to GroupManager and closes the activity; the test waits for
        // both.
        waitFor { later(); a.isFinishing && GroupManager.getAllGroups().size == 2 }
        // The typed name has 24 characters, and its first 20 end in a space. The stored name is
        // the 19 characters before that space.
        assertEquals("Living and sleeping", GroupManager.getAllGroups()[1].groupName)
    }

    @Test
    fun onlyLightsSocketsThermostatsAndCurtainsJoinAndHandlesMoveThemBetweenSections() {
        val f = page<RoomAddFragmentNew>(direct(add = true))
        // The ids list holds each section's count followed by its devices: nothing is in the room
        // yet and four devices are offered.
        assertEquals(listOf(0, 4, light, socket, thermostat, curtain), ids(f))
        // Position 3 is socket; once it has moved up, position 4 is thermostat, which gives counts
        // of 2 and 2.
        move(f, 3)
        move(f, 4)
        assertEquals(listOf(2, socket, thermostat, 2, light, curtain), ids(f))
        // Position 1 is socket again; moving it out appends it after curtain.
        move(f, 1)
        assertEquals(listOf(1, thermostat, 3, light, curtain, socket), ids(f))
        // The count rows on screen follow the moves: 1 in the room and 3 outside.
        assertEquals("1", row(f.binding.rcv, 1).findViewById<TextView>(R.id.count).text)
        assertEquals("3", row(f.binding.rcv, 3).findViewById<TextView>(R.id.count).text)
    }

    @Test
    fun unansweredSaveAndDeleteEndTheirProgressAfter8s() {
        val f = openEditor(direct(add = false))
        GatewayStandIn.stop()
        f.binding.headView.done.performClick()
        timesOut(f)
        // The delete control sits in the adapter's last row; idling the main looper lets the
        // ChooseDialog attach before its ok is tapped.
        row(f.binding.rcv, f.adapter.itemCount - 1).findViewById<TextView>(R.id.deleteRoom).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        f.parentFragmentManager.fragments.filterIsInstance<ChooseDialog>().single().requireView().findViewById<View>(R.id.ok).performClick()
        timesOut(f)
    }

    @Test
    fun aRefusedEditLeavesTheCachedRoomAsItWas() {
        val f = openEditor(direct(add = false))
        f.roomName.setText("Lounge")
        GatewayStandIn.stop()
        f.binding.headView.done.performClick()
        // The reply is built by hand for the group-create method and carries the editor's
        // addGroupMsgId, so it matches the pending save; it also carries code 400.
        val method = MqttTopicUtils.reply(MqttTopicUtils.METHOD_GROUP_CREATE)
        MqttListenerImp.messageArrived("t", """{"method":"$method","id":"${f.addGroupMsgId}","code":400}""")
        waitFor { ShadowDialog.getLatestDialog() is UnfinishedDialog }
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.ok).performClick()
        // After the UnfinishedDialog is dismissed, the cached group keeps its earlier name rather
        // than "Lounge".
        assertEquals("Living room", GroupManager.getGroup("group_1")!!.groupName)
    }

    @Test
    fun unknownDevicesCanOnlyBeRemovedAndRefusedOnesAreListedAfterSave() {
        val a = direct(add = false)
        // The two ids are put into the cached group before the editor opens, so they appear as
        // room members with no known device.
        GroupManager.getGroup("group_1")!!.subDevices!!.addAll(listOf("GONE-1", "GONE-2"))
        val f = openEditor(a)
        // Unknown ids are listed in the room section after the known devices.
        assertEquals(listOf(4, light, curtain, "GONE-1", "GONE-2", 2, socket, thermostat), ids(f))
        // Moving the unknown id at position 3 removes it instead of moving it: the room count
        // drops to 3 and the other section stays at 2.
        move(f, 3)
        assertEquals(listOf(3, light, curtain, "GONE-2", 2, socket, thermostat), ids(f))
        f.binding.headView.done.performClick()
        waitFor { ShadowDialog.getLatestDialog() is SavedDialog }
        val dialog = ShadowDialog.getLatestDialog()
        // The saved dialog shows the unknown_device text for the unknown id that is left, and its
        // ok returns to RoomDevicesFragment.
        assertEquals(a.getString(R.string.unknown_device), dialog.findViewById<TextView>(R.id.content).text)
        dialog.findViewById<TextView>(R.id.ok).performClick()
        assertTrue(page<Any>(a) is RoomDevicesFragment)
    }
}
