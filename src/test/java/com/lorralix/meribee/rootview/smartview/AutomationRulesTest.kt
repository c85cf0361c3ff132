/*
 * Checks the value rules behind the automation editor. A device trigger and a condition accept
 * only values within the sensor's range, with each compare mode. SmartUtils converts times between
 * the device zone and UTC, the daily and weekly timer editors read and write five-field time
 * strings, and the automation delay is whole seconds. Each check drives the screens through the
 * openSmart, click and screen helpers of SmartScreenTest. The helper refused judges an entry from
 * the latest toast and from the screen left on top.
 */
package com.lorralix.meribee.rootview.smartview

import android.view.View
import android.widget.EditText
import com.lorralix.meribee.R
import com.lorralix.meribee.utils.SmartUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.TimeZone

/** The rules automations rest on: value ranges, compare modes, timer strings and delay units. */
class AutomationRulesTest : SmartScreenTest() {

    /**
     * Clicks, then waits on a condition that already holds, just as click does, before the next
     * screen is read.
     */
    private fun View.tap() { performClick(); waitFor { true } }

    /** Typing [value] and done: refused with a toast and the screen stays, or accepted back on the editor. */
    private fun refused(done: View, edit: EditText, value: String): Boolean {
        // Clearing toasts first keeps an out_range toast from an earlier entry from counting for
        // this one.
        ShadowToast.reset()
        edit.setText(value); done.tap()
        // Both checks are needed, because the toast alone would not show that the value stayed out
        // of the editor.
        return ShadowToast.getTextOfLatestToast() == str(R.string.out_range) && top !is SmartAddFragmentNew
    }

    @Test
    fun triggerAndConditionTakeValuesInTheTslRangeWithEachCompareMode() {
        val f = openSmart(R.id.addAuto).let { screen<SmartAddFragmentNew>() }
        click(f.view!!, str(R.string.add_trigger)); click(dialog(), str(R.string.devices))
        click(smart.window.decorView, "Hall 4-in-1 sensor"); click(smart.window.decorView, str(R.string.temperature_changed))
        screen<DeviceTriggerSetFragment>().binding.run {
            assertEquals(str(R.string.range_value) + " -20~60", rangeTv.text.toString()) // from the sensor's TSL
            // Each button sets the stored compare mode; equal is tapped last, so the trigger keeps
            // "==".
            listOf(less to "<", lessEqual to "<=", more to ">", moreEqual to ">=", equal to "==").forEach { (b, mode) ->
                b.tap(); assertEquals(mode, DeviceTriggerSetFragment.trigger!!.compareMode)
            }
            // Each value doubles as the assert message, so a failure names it. A value above 60,
            // one below -20, a lone minus and an empty field are all refused.
            for (v in listOf("61", "-21", "-", "")) assertEquals(v, true, refused(headView.done, editValue, v))
            // The lower bound itself is accepted.
            assertFalse(refused(headView.done, editValue, "-20"))
        }
        assertEquals("== -20", f.triggers[0].run { "$compareMode $propValue" })

        click(f.view!!, str(R.string.add_condition))
        click(smart.window.decorView, "Hall 4-in-1 sensor"); click(smart.window.decorView, str(R.string.sb_temperature))
        screen<DeviceConditionSetFragment>().binding.run {
            lessEqual.tap()
            // With <= selected, 60.5 is refused while 60 is accepted: the upper bound is
            // inclusive, and a fraction above it is not.
            assertEquals(true, refused(headView.done, editValue, "60.5"))
            assertFalse(refused(headView.done, editValue, "60"))
        }
        assertEquals("TempMeasuredValue <= 60", f.conditions[0].run { "$propIdentifier $compareMode $propValue" })
    }

    @Test
    fun scheduleConversionsFollowTheDeviceZone() {
        val zone = TimeZone.getDefault()
        // The default zone is set to GMT+2 and restored in finally, so later tests see the old
        // zone even when an assert fails.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"))
        try {
            assertEquals("30 3 1 3", SmartUtils.getDailyTimeWithTimezone(30, 1, 1, 3)) // UTC 01:30 is 03:30 here
            // Hour 23 plus two hours wraps past midnight, which is why the result starts with 1.
            assertEquals(Pair(1, 0), SmartUtils.getWeeklyTimeWithTimezone(0, 23))
            // Going back two hours crosses midnight, so each day moves to the one before: Monday
            // becomes Sunday (7) and Wednesday becomes Tuesday (2).
            assertEquals("0 23 * * 2,7", SmartUtils.getWeeklyTimeWithoutTimezone(0, 1, "1,3")) // Mon, Wed 01:00 here
            // Noon here is 10:00 UTC, and a month of 0 is written as "*".
            assertEquals("0 10 31 * *", SmartUtils.getDailyTimeWithoutTimezone(0, 12, 31, 0)) // every month on the 31st
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun dailyAndWeeklyTimeStrings() {
        addAutomation("Timers", "5 7 12 * *", "30 6 * * 1,3")
        openSmart(R.id.autosRcv, "Timers")
        val f = screen<SmartAddFragmentNew>()
        waitFor { f.triggers.size == 2 }
        // Day and month not both "*": the daily editor; a "*" month is every month and stays "*".
        click(f.view!!, str(R.string.daily))
        screen<SmartDailyFragment>().binding.run {
            // The minute and hour fields "5 7" show as 07:05.
            assertEquals("07:05", time.text.toString())
            assertEquals("Every month 12", date.text.toString())
            headView.done.tap()
        }
        // Confirming without a change writes the same string back.
        assertEquals("5 7 12 * *", f.triggers[0].time)
        // "m h * * days": the weekly editor with those days; no day left disables done.
        click(f.view!!, str(R.string.weekly))
        screen<SmartWeeklyFragment>().binding.run {
            // Both saved days are tapped off, so no day remains.
            click(rcv, "Mon"); click(rcv, "Wed")
            assertFalse(headView.done.isEnabled)
            click(rcv, "Fri"); headView.done.tap()
        }
        // Only Friday is left, written as 5.
        assertEquals("30 6 * * 5", f.triggers[1].time)
        // A new daily timer: "m h day month *" with the month counted from 1.
        click(f.view!!, str(R.string.add_trigger)); click(dialog(), str(R.string.timer))
        click(smart.window.decorView, str(R.string.daily))
        screen<SmartDailyFragment>().binding.headView.done.tap()
        val fields = f.triggers[2].time!!.split(" ")
        assertEquals("*", fields[4])
        // Calendar.MONTH counts from 0, hence the +1 to match the stored month.
        assertEquals(Calendar.getInstance().get(Calendar.MONTH) + 1, fields[3].toInt())
    }

    @Test
    fun automationDelayIsWholeSecondsShownAsHoursMinutesSeconds() {
        openSmart(R.id.addAuto)
        val f = screen<SmartAddFragmentNew>()
        assertEquals(str(R.string.no), f.delayText.text.toString())
        // 3725 seconds is 3600 + 120 + 5, shown as 1h 2m 5s.
        for ((seconds, shown) in listOf("3725" to "1h 2m 5s", "45" to "45s")) {
            f.rlDelay.tap()
            screen<SmartDelayFragment>().run {
                // handed milliseconds, shows seconds
                assertEquals(f.delay * 1000, arguments!!.getInt("delay"))
                assertEquals(f.delay.toString(), edit.text.toString())
                // 86400 and a fraction are both refused before a valid count of seconds is
                // accepted.
                assertEquals(true, refused(head.done, edit, "86400"))
                assertEquals(true, refused(head.done, edit, "1.5"))
                assertFalse(refused(head.done, edit, seconds))
            }
            waitFor { f.delayText.text.toString() == shown }
        }
    }
}
