/*
 * Checks the rules of the repeater editor, SmartAddFragmentNew opened from the main screen's
 * addRepeater entry. It covers when save is enabled and how the name is cut, and what an
 * unanswered save and an oversized action list do. It also covers which repeat counts are
 * accepted, how action delays are kept in milliseconds and how action rows are worded. The last
 * case is how an action whose device has gone is removed. Actions are added either through the
 * picker screens or by posting an ActionEvent on EventBus.
 */
package com.lorralix.meribee.rootview.smartview

import com.lorralix.meribee.R
import com.lorralix.meribee.bean.DeviceManager
import com.lorralix.meribee.bean.mqttpub.Action
import com.lorralix.meribee.event.ActionEvent
import com.lorralix.stubs.GatewayStandIn
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The rules the repeater editor and its action screens rest on. */
class RepeaterRulesTest : SmartScreenTest() {
    private fun addRepeater(): SmartAddFragmentNew {
        openSmart(R.id.addRepeater)
        return screen()
    }

    /**
     * A getter, so each use waits for the editor to be back on top and reads its current save
     * button.
     */
    private val done get() = screen<SmartAddFragmentNew>().binding.headView.done

    @Test
    fun saveNeedsNameAndActionAndCutsName() {
        val add = addRepeater()
        // A leading space empties the field, as in the room editor.
        add.sceneName.setText(" a")
        assertEquals("", add.sceneName.text.toString())
        add.sceneName.setText("Evening")
        // A name alone leaves save off; an action is also needed.
        assertFalse(done.isEnabled)
        click(add.requireView(), str(R.string.add_action))
        click(dialog(), str(R.string.scenes))
        click(screen<SmartScenesFragment>().requireView(), "All off")
        screen<SceneActionSetFragment>().binding.headView.done.performClick()
        assertTrue(done.isEnabled)
        // The action row reads as the execute_scene text for "All off", followed by the lowercased
        // no_delay text.
        assertNotNull(find(add.requireView(), smart.getString(R.string.execute_scene, "All off") + ", " + str(R.string.no_delay).lowercase()))
        add.sceneName.setText("")
        assertFalse(done.isEnabled)
        // The name has 26 characters and its first 20 end in a space; the stored name is the 19
        // letters before that space.
        add.sceneName.setText("Abcdefghijklmnopqrs uvwxyz")
        done.performClick()
        assertEquals("Abcdefghijklmnopqrs", add.sceneAddModel!!.scenesName)
        waitFor { smart.isFinishing }
    }

    @Test
    fun noReplyTimesOutAndTooManyActionsSendsNothing() {
        val add = addRepeater()
        add.sceneName.setText("Evening")
        val action = Action(Action.type_device, "00158D0000A1B201", Action.outType_service, serviceIdentifier = "OnOffClusterOn")
        // Posting an ActionEvent tagged "ActionAdd" adds the action without going through the
        // picker screens.
        EventBus.getDefault().post(ActionEvent(action, null, "ActionAdd"))
        GatewayStandIn.stop()
        done.performClick()
        // Eight seconds of main looper time pass with no reply, which gives the gw_timeout toast
        // while the editor stays open.
        ShadowLooper.idleMainLooper(8, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(str(R.string.gw_timeout), ShadowToast.getTextOfLatestToast())
        assertFalse(smart.isFinishing)
        ShadowToast.reset()
        // Seven hundred more copies go in at once under "ActionAddMultiple".
        EventBus.getDefault().post(ActionEvent(null, ArrayList(List(700) { action.copy() }), "ActionAddMultiple"))
        done.performClick()
        waitFor { find(dialog(), str(R.string.too_many_actions)) != null }
        // Nine seconds later there is still no toast, unlike after the first save.
        ShadowLooper.idleMainLooper(9, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(null, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun repeatCountValues() {
        val add = addRepeater()
        // Opens the repeat screen, types the text when one is given, sets the keep-repeating check
        // and confirms.
        fun repeat(text: String?, keep: Boolean = false) {
            add.rlRepeat.performClick()
            val r = screen<SmartRepeatFragment>()
            text?.let { r.edit.setText(it) }
            r.check.isChecked = keep
            r.head.done.performClick()
        }
        // 0 is refused with out_range, and the repeat screen stays on top.
        repeat("0")
        assertEquals(str(R.string.out_range), ShadowToast.getTextOfLatestToast())
        // 65535 is refused as well; back then leaves the screen without a value.
        screen<SmartRepeatFragment>().edit.setText("65535")
        screen<SmartRepeatFragment>().head.done.performClick()
        assertTrue(top is SmartRepeatFragment)
        smart.onBackPressedDispatcher.onBackPressed()
        repeat("65534")
        assertEquals("65534", screen<SmartAddFragmentNew>().repeatText.text.toString())
        // With keep checked nothing is typed. The count shows the keep_repeating text and the
        // model stores 65535, the same value that was refused when typed.
        repeat(null, keep = true)
        assertEquals(str(R.string.keep_repeating), screen<SmartAddFragmentNew>().repeatText.text.toString())
        assertEquals(65535, add.sceneAddModel!!.repeatCount)
    }

    @Test
    fun actionDelayInMillisecondsAndActionTexts() {
        val add = addRepeater()
        // Adds one action: the add button, then the kind in the dialog, the device on the next
        // screen and the choice in SmartListFragment.
        fun pick(device: String, choice: String, kind: Int = R.string.devices) {
            click(screen<SmartAddFragmentNew>().requireView(), str(R.string.add_action))
            click(dialog(), str(kind))
            click(top.requireView(), device)
            click(screen<SmartListFragment>().requireView(), choice)
        }
        pick("Living room light", str(R.string.set_a_brightness))
        screen<DeviceActionSetFragment>().binding.sbBr.progress = 40
        screen<DeviceActionSetFragment>().binding.rlDelay.performClick()
        // Unlike the automation delay, an action delay accepts a fraction of a second: 1.5 becomes
        // 1500 milliseconds, shown as 1s 500ms.
        screen<SmartDelayFragment>().edit.setText("1.5")
        screen<SmartDelayFragment>().head.done.performClick()
        assertEquals("1s 500ms", screen<DeviceActionSetFragment>().binding.delayTime.text.toString())
        assertEquals(1500, DeviceActionSetFragment.action!!.delay)
        screen<DeviceActionSetFragment>().binding.rlDelay.performClick()
        // Reopening turns the stored 1500 back into "1.5", and back leaves it unchanged.
        assertEquals("1.5", screen<SmartDelayFragment>().edit.text.toString())
        smart.onBackPressedDispatcher.onBackPressed()
        screen<DeviceActionSetFragment>().binding.headView.done.performClick()
        pick("Bedroom thermostat", str(R.string.changed_to_manual))
        screen<DeviceActionSetFragment>().binding.headView.done.performClick()
        pick("Living room", str(R.string.turn_on), R.string.rooms)
        screen<ZoneActionSetFragment>().binding.headView.done.performClick()
        val view = screen<SmartAddFragmentNew>().requireView()
        // Each action row joins the choice text with either then_delay plus the delay or no_delay;
        // the brightness row also shows 40%.
        assertNotNull(find(view, str(R.string.set_a_brightness) + ", " + str(R.string.then_delay).lowercase() + " 1s 500ms"))
        assertNotNull(find(view, "40%"))
        assertNotNull(find(view, str(R.string.changed_to_manual) + ", " + str(R.string.no_delay).lowercase()))
        assertNotNull(find(view, str(R.string.turn_on) + ", " + str(R.string.no_delay).lowercase()))
        assertEquals("4", add.sceneAddModel!!.actions[1].propValue)
    }

    @Test
    fun actionOfGoneDeviceOffersRemoval() {
        openSmart(R.id.repeatersRcv, "All off")
        val edit = screen<SmartAddFragmentNew>()
        waitFor { edit.actions.size == 2 }
        // Removing the socket from DeviceManager after the actions have loaded makes its action
        // show as unknown_device.
        DeviceManager.remove("00158D0000A1B202")
        click(edit.requireView(), str(R.string.unknown_device))
        waitFor { find(dialog(), str(R.string.action_not_available)) != null }
        click(dialog(), str(R.string.remove))
        // Only the light's action is left after the removal.
        assertEquals(listOf("00158D0000A1B201"), edit.sceneAddModel!!.actions.map { it.deviceID })
    }
}
