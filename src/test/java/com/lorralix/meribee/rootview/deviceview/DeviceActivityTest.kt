/*
 * Opens the device screen for endpoint 1 of a multi-endpoint wall switch found in DeviceManager
 * after connectGateway. Its navigation graph starts at the endpoint list. Tapping the list's
 * second row (position 1) navigates to the single-switch page, which then shows that endpoint's
 * name.
 */
package com.lorralix.meribee.rootview.deviceview

import android.content.Intent
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.lorralix.meribee.AppTest
import com.lorralix.meribee.R
import com.lorralix.meribee.bean.DeviceManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class DeviceActivityTest : AppTest() {
    @Test
    fun switchOpensItsEndpointListThenOneSwitch() {
        connectGateway()
        val intent = Intent(RuntimeEnvironment.getApplication(), DeviceActivity::class.java)
            .putExtra("device", DeviceManager.getDevice("00158D0000A1B205-1"))
        val activity = Robolectric.buildActivity(DeviceActivity::class.java, intent).setup().get()
        // The nav host fragment owns the NavController, and its current destination shows which
        // page is displayed.
        val nav = (activity.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment).navController
        assertEquals(R.id.switchListFragment, nav.currentDestination?.id)
        val list = activity.findViewById<RecyclerView>(R.id.switchRcv)
        // Position 1 is the second row of the endpoint list, the one whose page is titled Wall
        // switch right.
        waitFor { list.findViewHolderForAdapterPosition(1) != null }
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        waitFor { nav.currentDestination?.id == R.id.switchFragment }
        waitFor { activity.findViewById<TextView>(R.id.deviceName)?.text == "Wall switch right" }
    }
}
