package com.lorralix.meribee.rootview.smartview

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lorralix.meribee.R
import com.lorralix.meribee.bean.DevicePropertyManager
import com.lorralix.meribee.bean.MyConfig
import com.lorralix.meribee.bean.SceneManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** A repeater added, edited, deleted and executed from the main screen, against the gateway stand-in. */
class RepeaterTest : SmartScreenTest() {
    @Test
    fun addWithDeviceAction() {
        openSmart(R.id.addRepeater)
        val add = screen<SmartAddFragmentNew>()
        add.sceneName.setText("Evening")
        // A name alone does not enable save.
        assertFalse(add.binding.headView.done.isEnabled)
        click(add.requireView(), str(R.string.add_action))
        click(dialog(), str(R.string.devices))
        click(screen<SmartDevicesFragment>().requireView(), "Living room light")
        click(screen<SmartDevicesFragment>().requireView(), str(R.string.set_a_brightness))
        val set = screen<DeviceActionSetFragment>()
        set.binding.sbBr.progress = 40
        set.binding.headView.done.performClick()
        assertTrue(screen<SmartAddFragmentNew>().binding.headView.done.isEnabled)
        add.binding.headView.done.performClick()
        // backToRoot waits for the editor to finish and brings the main screen back, where the new
        // name must appear.
        waitFor { find(backToRoot(), "Evening") != null }
        MyConfig.messageSend.callScene(add.sceneAddModel!!.sceneIdentifier) // as "Execute" does: the gateway acts
        waitFor { DevicePropertyManager.getDeviceProperty("00158D0000A1B201")!!.CurrentLevel == 40 }
    }

    @Test
    fun editChangesActionDelay() {
        openSmart(R.id.repeatersRcv, "All off")
        val edit = screen<SmartAddFragmentNew>()
        waitFor { edit.actions.size == 2 }
        click(edit.requireView(), "Living room light")
        screen<DeviceActionSetFragment>().binding.rlDelay.performClick()
        val delay = screen<SmartDelayFragment>()
        // 1.5 seconds is stored as 1500 milliseconds.
        delay.edit.setText("1.5")
        delay.head.done.performClick()
        screen<DeviceActionSetFragment>().binding.headView.done.performClick()
        click(screen<SmartAddFragmentNew>().requireView(), "Kitchen socket")
        // The socket's action is removed, leaving one action.
        screen<DeviceActionSetFragment>().binding.remove.performClick()
        screen<SmartAddFragmentNew>().sceneName.setText("All off later")
        edit.binding.headView.done.performClick()
        // Only the light's action remains, with its new delay.
        assertEquals(listOf(1500), edit.sceneAddModel!!.actions.map { it.delay })
        waitFor { find(backToRoot(), "All off later") != null }
    }

    @Test
    fun deleteAfterConfirm() {
        openSmart(R.id.repeatersRcv, "All off")
        val edit = screen<SmartAddFragmentNew>()
        click(edit.requireView(), str(R.string.remove))
        click(dialog(), str(R.string.remove))
        val main = backToRoot()
        // The cache has already dropped scene_1 by the time backToRoot returns.
        assertNull(SceneManager.getScene("scene_1"))
        waitFor { find(main, "All off") == null }
    }

    @Test
    fun executeAndStopFromStateRow() {
        openSmart(R.id.repeatersRcv, "All off")
        val edit = screen<SmartAddFragmentNew>()
        click(edit.requireView(), str(R.string.stopped))
        click(dialog(), str(R.string.execute))
        // Tapping the stopped state offers execute, after which the row reads executing.
        waitFor { edit.stateText.text == str(R.string.executing) }
        assertEquals("executing", SceneManager.getScene("scene_1")!!.sceneStatus)
        // find on "-" is used only for its layout side effect on the RecyclerView, so the rows
        // exist before they are read.
        val home = root.get().findViewById<RecyclerView>(R.id.scenesRcv).also { find(it, "-") } // laid out
        val row = (0 until home.childCount).map { home.getChildAt(it) }.first { find(it, "All off") != null }
        // The executing scene's home row shows its breath view.
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.breath).visibility)
        // Tapping the state row again offers stop, which returns it to stopped.
        click(edit.requireView(), str(R.string.executing))
        click(dialog(), str(R.string.stop))
        waitFor { edit.stateText.text == str(R.string.stopped) }
    }
}
