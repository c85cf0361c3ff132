package com.lorralix.meribee.rootview.smartview

import android.view.View
import com.lorralix.meribee.R
import com.lorralix.meribee.bean.MyConfig
import com.lorralix.meribee.bean.mqttpub.Action
import com.lorralix.meribee.bean.mqttpub.SceneAddModel
import com.lorralix.meribee.bean.mqttpub.Trigger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** An automation on the gateway: the timers [times], then the socket on. */
internal fun addAutomation(name: String, vararg times: String) = MyConfig.messageSend.addScene(
    SceneAddModel(
        deviceID = MyConfig.current_gateway_id, sceneIdentifier = "auto_$name", scenesName = name,
        triggers = times.mapTo(ArrayList()) { Trigger("time", time = it) },
        actions = arrayListOf(Action("device", "00158D0000A1B202", "service", serviceIdentifier = "OnOffClusterOn")),
        config = SceneAddModel.Config(false, "default:0", "AUTO", "1")
    )
)

/** Automations added, edited and deleted through SmartActivity as the main screen opens it. */
class AutomationTest : SmartScreenTest() {

    private fun View.tap() { performClick(); waitFor { true } }

    /** The automation's name on the main screen; selected while enabled. */
    private fun autoName(name: String) = find(root.get().findViewById(R.id.autosRcv), name)

    // Triggers load after the editor opens; returning before any is present would let a test read
    // an empty list.
    private fun openMorning(): SmartAddFragmentNew {
        openSmart(R.id.autosRcv, "Morning")
        return screen<SmartAddFragmentNew>().also { f -> waitFor { f.triggers.isNotEmpty() } }
    }

    @Test
    fun addWithDeviceAndWeeklyTriggersConditionActionAndDelay() {
        openSmart(R.id.addAuto)
        val f = screen<SmartAddFragmentNew>()
        // An Int is a string resource tapped in the latest dialog; anything else is text tapped in
        // the activity window.
        val pick = { texts: List<Any> -> texts.forEach { if (it is Int) click(dialog(), str(it)) else click(smart.window.decorView, "$it") } }
        f.sceneName.setText("Evening")
        pick(listOf(str(R.string.add_trigger), R.string.devices, "Hall 4-in-1 sensor", str(R.string.temperature_changed)))
        screen<DeviceTriggerSetFragment>().binding.run { more.tap(); editValue.setText("25"); headView.done.tap() }
        pick(listOf(str(R.string.add_trigger), R.string.timer, str(R.string.weekly)))
        screen<SmartWeeklyFragment>().binding.run { hourWheel.setCurrentItem(7); minWheel.setCurrentItem(30) }
        // Weekly days toggle on tap, and the expected days 1 to 6 show that Sunday is left out
        // after this single tap on Sun.
        pick(listOf("Sun")); screen<SmartWeeklyFragment>().binding.headView.done.tap()
        pick(listOf(str(R.string.add_condition), "Living room light", str(R.string.is_turned_on)))
        screen<DeviceConditionSetFragment>().binding.headView.done.tap()
        // A name, triggers and a condition are not enough: save stays off until an action exists.
        assertFalse(screen<SmartAddFragmentNew>().binding.headView.done.isEnabled) // no action yet
        pick(listOf(str(R.string.add_action), R.string.devices, "Kitchen socket", str(R.string.turn_on)))
        screen<DeviceActionSetFragment>().binding.headView.done.tap()
        screen<SmartAddFragmentNew>().rlDelay.tap()
        screen<SmartDelayFragment>().run { edit.setText("90"); head.done.tap() }
        screen<SmartAddFragmentNew>()
        // 90 seconds is one minute and 30 seconds, shown as 1m 30s.
        waitFor { f.delayText.text.toString() == "1m 30s" }
        assertTrue(f.binding.headView.done.isEnabled)

        f.binding.headView.done.tap()
        val m = f.sceneAddModel!!
        // The delay is stored as a string of whole seconds.
        assertEquals("90", m.delay)
        assertEquals("TempMeasuredValue > 25", m.triggers[0].run { "$propIdentifier $compareMode $propValue" })
        // Hour wheel 7 and minute wheel 30 put "30 7" at the front.
        assertEquals("30 7 * * 1,2,3,4,5,6", m.triggers[1].time)
        assertEquals("OnOff == 1", m.conditions[0].run { "$propIdentifier $compareMode $propValue" })
        assertEquals("OnOffClusterOn", m.actions[0].serviceIdentifier)
        backToRoot()
        // Selected means enabled, so a new automation comes back enabled.
        waitFor { autoName("Evening")?.isSelected == true }
    }

    @Test
    fun editDisablesAndChangesTheTrigger() {
        addAutomation("Morning", "0 8 * * 1,2,3,4,5")
        val f = openMorning()
        click(f.view!!, str(R.string.weekly))
        screen<SmartWeeklyFragment>().binding.run { hourWheel.setCurrentItem(9); headView.done.tap() }
        // The enable toggle is tapped once, which turns the automation off.
        screen<SmartAddFragmentNew>().enableIv.tap()
        f.binding.headView.done.tap()
        backToRoot()
        // The main list shows the change as an unselected row.
        waitFor { autoName("Morning")?.isSelected == false }
        // The gateway keeps the change: opened again, the automation shows it.
        val g = openMorning()
        // Hour wheel 9 replaced the 8 in the stored weekly string while the days stayed the same.
        assertEquals("0 9 * * 1,2,3,4,5", g.triggers[0].time)
        assertFalse(g.enableIv.isSelected)
    }

    @Test
    fun deleteRemovesItFromTheMainScreen() {
        addAutomation("Morning", "0 8 * * 1,2,3,4,5")
        // The second remove is the confirmation in the dialog.
        click(openMorning().view!!, str(R.string.remove)); click(dialog(), str(R.string.remove))
        backToRoot()
        waitFor { autoName("Morning") == null }
    }
}
