/*
 * Checks the main screen against a connected gateway. It waits until the rooms, repeaters and
 * scenes lists each show a first row, then taps the scene row and waits for its breath indicator.
 * Next it taps each entry, checking the intent each one starts. Finally it swaps the executing
 * scene_1 for a Zigbee scene in SceneManager and posts SceneEvent, so the screen rebuilds that row
 * from the changed data.
 */
package com.lorralix.meribee.rootview

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorralix.meribee.AppTest
import com.lorralix.meribee.R
import com.lorralix.meribee.bean.SceneManager
import com.lorralix.meribee.bean.mqttsub.Scene
import com.lorralix.meribee.event.SceneEvent
import com.lorralix.meribee.rootview.meview.DevicesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.greenrobot.eventbus.EventBus
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class RootActivityTest : AppTest() {
    @Test
    fun mainScreenLoadsGatewayDataAndOpensEntries() {
        connectGateway(load = false)
        val activity = Robolectric.buildActivity(RootActivity::class.java).setup().get()
        // getChildAt(0) is null until the list has laid out a first child, which is what the wait
        // below relies on.
        fun row(rcv: Int): View? = activity.findViewById<RecyclerView>(rcv).getChildAt(0)
        waitFor { row(R.id.roomsRcv) != null && row(R.id.repeatersRcv) != null && row(R.id.scenesRcv) != null }
        row(R.id.scenesRcv)!!.performClick() // executes the favourite repeater
        waitFor { row(R.id.scenesRcv)!!.findViewById<View>(R.id.breath).visibility == View.VISIBLE }
        // Clicks the view and takes the intent it started. Each call consumes the intent, so the
        // assertions below do not see each other's intents.
        fun opened(view: View) = view.performClick().let { shadowOf(activity).nextStartedActivity }
        assertEquals("group_1", opened(row(R.id.roomsRcv)!!).getStringExtra("groupId"))
        // The repeater row passes its scene as a string that includes the quoted id scene_1.
        assertTrue(opened(row(R.id.repeatersRcv)!!).getStringExtra("scene")!!.contains("\"scene_1\""))
        // The add-automation entry starts its screen with type 1, and -1 as the default makes a
        // missing extra fail.
        assertEquals(1, opened(activity.findViewById(R.id.addAuto)).getIntExtra("type", -1))
        assertEquals(DevicesActivity::class.java.name, opened(activity.findViewById(R.id.devicesEntry)).component?.className)

        // The row of the executing repeater shows a Zigbee scene next: it is not shown as executing.
        SceneManager.removeScene("scene_1")
        SceneManager.add(Scene("device_Scene1", "true", "Movie"))
        // The event makes the screen re-read SceneManager, so the first row now shows Movie in
        // place of scene_1.
        EventBus.getDefault().post(SceneEvent())
        waitFor { row(R.id.scenesRcv)!!.findViewById<TextView>(R.id.sceneName).text == "Movie" }
        assertEquals(false to View.GONE, row(R.id.scenesRcv)!!.run { isSelected to findViewById<View>(R.id.breath).visibility })
    }
}
