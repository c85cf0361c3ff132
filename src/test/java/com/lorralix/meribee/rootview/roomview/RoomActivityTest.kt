/*
 * Opens the room screens from the main screen, as the app reaches them, then adds, edits and
 * deletes a room and checks the main screen's room list. RoomScreens builds RootActivity, taps
 * either its add-room button or its first room, and builds RoomActivity from the intent that tap
 * started. root stays in a field so tests can read its adapter after saving. The page, row and
 * move helpers idle the main looper first, so navigation and list binding have run before the test
 * looks up a fragment or a row.
 */
package com.lorralix.meribee.rootview.roomview

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.lorralix.commonpart.dialogFragments.ChooseDialog
import com.lorralix.meribee.AppTest
import com.lorralix.meribee.R
import com.lorralix.meribee.bean.GroupManager
import com.lorralix.meribee.rootview.RootActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Opens the room screens from the main screen, as the app joins them, against the gateway stand-in. */
abstract class RoomScreens : AppTest() {
    /**
     * Set by openRoom. Reading it before that throws.
     */
    lateinit var root: RootActivity

    fun openRoom(add: Boolean): RoomActivity {
        connectGateway()
        root = Robolectric.buildActivity(RootActivity::class.java).setup().get()
        // Adding goes through the addRoom button. Editing needs the room list to be filled first
        // and then taps its first row.
        if (add) root.findViewById<View>(R.id.addRoom).performClick() else {
            waitFor { root.roomAdapter.data.isNotEmpty() }
            row(root.findViewById(R.id.roomsRcv), 0).performClick()
        }
        return Robolectric.buildActivity(RoomActivity::class.java, shadowOf(root).nextStartedActivity).setup().get()
    }

    /** The room editor in edit mode, reached from the room's device list. */
    fun openEditor(a: RoomActivity): RoomAddFragmentNew {
        // The done button on the room's device list opens the editor in edit mode, which then
        // becomes the primary fragment.
        page<RoomDevicesFragment>(a).binding.headView.done.performClick()
        return page(a)
    }

    fun <T> page(a: RoomActivity): T {
        // Idling lets pending navigation finish, so the primary navigation fragment is the page
        // that is now shown. The cast is unchecked, so a wrong T fails only where the result is
        // used.
        shadowOf(Looper.getMainLooper()).idle()
        val host = a.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment
        @Suppress("UNCHECKED_CAST")
        return host.childFragmentManager.primaryNavigationFragment as T
    }

    fun row(rcv: RecyclerView, position: Int): View {
        shadowOf(Looper.getMainLooper()).idle()
        // Measuring and laying out the list on a tall area creates a holder for every row, so
        // findViewHolderForAdapterPosition finds the target row.
        rcv.measure(1080, 10000); rcv.layout(0, 0, 1080, 10000)
        return rcv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Taps the add/remove handle of the editor row at data index [i] (the name header is adapter position 0). */
    fun move(f: RoomAddFragmentNew, i: Int) = row(f.binding.rcv, i + 1).findViewById<View>(R.id.deviceHandel).performClick()

    /** Lets the editor's one-second "saved" pause pass. */
    fun later() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    /**
     * Device rows give their device id; any other row gives its size value.
     */
    fun ids(f: RoomAddFragmentNew) = f.data.map { it.device?.deviceID ?: it.size }
}

class RoomActivityTest : RoomScreens() {
    @Test
    fun addRoomWithBackgroundAndLight() {
        val a = openRoom(add = true)
        val f = page<RoomAddFragmentNew>(a)
        f.roomName.setText("Kitchen")
        f.roomBg.performClick()
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        val bg = Robolectric.buildActivity(RoomBgActivity::class.java, pick).setup().get()
        // Choosing background row 3 is stored in the room config as default:3.
        row(bg.binding.rcv, 3).performClick()
        shadowOf(a).receiveResult(pick, shadowOf(bg).resultCode, shadowOf(bg).resultIntent)
        // Data index 2 is the light, which the tap adds to the new room.
        move(f, 2)
        f.binding.headView.done.performClick()
        // Each round advances the clock 300 ms, so the editor's one-second pause passes over a few
        // rounds before the screen finishes.
        waitFor { later(); a.isFinishing }
        // The existing room plus the new one makes two rooms; the new room is at index 1.
        waitFor { root.roomAdapter.data.size == 2 }
        val room = root.roomAdapter.data[1]
        assertEquals("Kitchen", room.groupName)
        assertEquals(listOf("00158D0000A1B201"), room.subDevices)
        assertEquals("default:3", room.config?.img)
    }

    @Test
    fun editRoomRenamesAndRemovesCurtain() {
        val a = openRoom(add = false)
        val list = page<RoomDevicesFragment>(a)
        assertEquals("Living room", list.binding.headView.title.text)
        // The living room starts with the light and the curtain.
        assertEquals(listOf("00158D0000A1B201", "00E65F9916318146"), list.roomDevices.mapNotNull { it.device?.deviceID })
        val f = openEditor(a)
        assertEquals("Living room", f.roomName.text.toString())
        f.roomName.setText("Lounge")
        // Data index 2 in edit mode is the curtain, which the tap removes.
        move(f, 2)
        f.binding.headView.done.performClick()
        // After saving, an edited room navigates back to its device list instead of finishing.
        waitFor { later(); page<Any>(a) is RoomDevicesFragment }
        val back = page<RoomDevicesFragment>(a)
        waitFor { back.roomDevices.mapNotNull { it.device?.deviceID } == listOf("00158D0000A1B201") }
        assertEquals("Lounge", back.binding.headView.title.text)
        assertEquals("Lounge", root.roomAdapter.data.single().groupName)
    }

    @Test
    fun deleteRoomAfterConfirm() {
        val a = openRoom(add = false)
        val f = openEditor(a)
        // The delete button sits in the editor's last row.
        row(f.binding.rcv, f.adapter.itemCount - 1).findViewById<TextView>(R.id.deleteRoom).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The confirmation is a ChooseDialog in the editor's fragment manager, and the deletion
        // happens only once ok is pressed.
        val confirm = f.parentFragmentManager.fragments.filterIsInstance<ChooseDialog>().single()
        confirm.requireView().findViewById<View>(R.id.ok).performClick()
        waitFor { a.isFinishing }
        waitFor { root.roomAdapter.data.isEmpty() }
        assertEquals(null, GroupManager.getGroup("group_1"))
    }
}
