package com.lorralix.meribee.rootview.smartview

import com.lorralix.meribee.R
import com.lorralix.meribee.bean.MyConfig
import com.lorralix.meribee.bean.SceneManager
import com.lorralix.meribee.bean.mqttpub.SceneAddModel
import com.lorralix.meribee.bean.mqttsub.Scene
import com.lorralix.stubs.GatewayStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A Zigbee scene added, edited and deleted from the main screen, against the gateway stand-in. */
class ZigbeeSceneTest : SmartScreenTest() {
    private val light = "00158D0000A1B201"
    private val socket = "00158D0000A1B202"

    /** The gateway holds the Zigbee scene "Movie" (light and socket); the main screen opens it. */
    private fun openMovie(devices: ArrayList<String> = arrayListOf(light, socket)): ZigbeeSceneAddFragmentNew {
        MyConfig.messageSend.addScene(SceneAddModel(deviceID = MyConfig.current_gateway_id, sceneIdentifier = "device_Scene1",
            scenesName = "Movie", subDevices = devices, config = SceneAddModel.Config(true, "default:2", "SCENE", "1")))
        // getAllScenes refreshes the cache so that the main screen lists "Movie" before it is
        // opened.
        MyConfig.messageSend.getAllScenes()
        waitFor { SceneManager.getScene("device_Scene1") != null }
        // A long press on a home scene opens its editor.
        openSmart(R.id.scenesRcv, "Movie", long = true)
        // Returns only once the editor has loaded one entry for each device passed in.
        return screen<ZigbeeSceneAddFragmentNew>().also { z -> waitFor { z.subDevices.size == devices.size } }
    }

    @Test
    fun addWithIconTransitionAndDevice() {
        openSmart(R.id.addZigbeeScene)
        val z = screen<ZigbeeSceneAddFragmentNew>()
        // A new scene is given the id device_Scene1 here.
        assertEquals("device_Scene1", z.sceneId)
        z.sceneName.setText("Reading")
        z.sceneIcon.performClick()
        // The icon tap starts SmartIconActivity for a result; the test builds that activity from
        // the same intent and hands its result back to SmartActivity itself.
        val started = shadowOf(smart).nextStartedActivityForResult.intent
        val icons = Robolectric.buildActivity(SmartIconActivity::class.java, started).setup().get()
        find(icons.binding.rcv, "-") // lays the icon grid out
        // Position 3 is the fourth icon, so the button then shows scene_add_icon_04 and the model
        // stores "default:3".
        icons.binding.rcv.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        shadowOf(smart).receiveResult(started, shadowOf(icons).resultCode, shadowOf(icons).resultIntent)
        assertEquals(R.mipmap.scene_add_icon_04, shadowOf(z.sceneIcon.drawable).createdFromResId)
        click(z.requireView(), str(R.string.transition_time))
        val transition = screen<SmartTransitionFragment>()
        // 1.5 seconds is stored as 15, in tenths of a second.
        transition.edit.setText("1.5")
        transition.head.done.performClick()
        // Save stays off until the scene has a device.
        assertFalse(screen<ZigbeeSceneAddFragmentNew>().binding.headView.done.isEnabled)
        click(z.requireView(), str(R.string.add_device))
        click(screen<ZigbeeDevicesFragment>().requireView(), "Living room light")
        screen<ZigbeeSceneAddFragmentNew>().binding.headView.done.performClick()
        assertEquals("15", z.sceneAddModel!!.transitionTime)
        assertEquals("default:3", z.sceneAddModel!!.config!!.img)
        waitFor { find(backToRoot(), "Reading") != null }
        // The light is the only device in the saved scene.
        assertEquals(arrayListOf(light), z.sceneAddModel!!.subDevices)
    }

    @Test
    fun editRemovesDevice() {
        val z = openMovie()
        click(z.requireView(), "Kitchen socket")
        // Removing the socket on its device screen leaves only the light.
        screen<ZigbeeDeviceSetFragment>().binding.remove.performClick()
        screen<ZigbeeSceneAddFragmentNew>().sceneName.setText("Movie night")
        z.binding.headView.done.performClick()
        waitFor { find(backToRoot(), "Movie night") != null }
        assertEquals(arrayListOf(light), z.sceneAddModel!!.subDevices)
    }

    @Test
    fun deleteAfterConfirm() {
        val z = openMovie()
        click(z.requireView(), str(R.string.remove))
        click(dialog(), str(R.string.remove))
        val main = backToRoot()
        assertNull(SceneManager.getScene("device_Scene1"))
        waitFor { find(main, "Movie") == null }
    }

    @Test
    fun unansweredSaveAndDeleteEndTheirProgressAfter8s() {
        val z = openMovie()
        GatewayStandIn.stop()
        z.binding.headView.done.performClick()
        timesOut(z)
        click(z.requireView(), str(R.string.remove))
        click(dialog(), str(R.string.remove))
        timesOut(z)
        // Neither request changed the cached scene.
        assertEquals("Movie", SceneManager.getScene("device_Scene1")!!.scenesName)
    }

    @Test
    fun noFreeSceneIsToldAndTheEditorCloses() {
        (1..20).forEach { SceneManager.add(Scene("device_Scene$it", "true", "Scene $it")) }
        // With device_Scene1 to device_Scene20 all cached, opening a new scene shows no_free_scene
        // and closes the editor.
        openSmart(R.id.addZigbeeScene)
        waitFor { smart.isFinishing }
        assertEquals(str(R.string.no_free_scene), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deviceRefusedByGatewayShowsTip() {
        // The gateway does not accept the second device id, so saving ends in the part-success tip
        // before the editor closes.
        val z = openMovie(arrayListOf(light, "00158D00000000FF"))
        z.binding.headView.done.performClick()
        waitFor { find(dialog(), str(R.string.update_scene_part_success_tip)) != null }
        click(dialog(), str(R.string.ok))
        waitFor { smart.isFinishing }
    }
}
