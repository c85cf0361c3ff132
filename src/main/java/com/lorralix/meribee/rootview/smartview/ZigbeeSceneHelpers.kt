package com.lorralix.meribee.rootview.smartview

import com.lorralix.commonpart.dialogFragments.DialogClickListener
import com.lorralix.meribee.event.SceneEvent
import kotlinx.coroutines.CoroutineScope
import org.greenrobot.eventbus.EventBus

/**
 * Run after a scene was saved: tells the screens that list scenes to reload. Passed as launch(block = ...); a
 * function type with a receiver cannot be a supertype, the plain one converts to it.
 */
class SceneAddRefresh : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        EventBus.getDefault().post(SceneEvent(sceneId = "", msg = "SceneListUpdate"))
    }
}

/**
 * OK of the "saved on some devices only" dialog: reload the lists and close the editor.
 */
class AddSceneDialogListener(private val fragment: ZigbeeSceneAddFragment) : DialogClickListener() {
    override fun onOkClick() {
        super.onOkClick()
        EventBus.getDefault().post(SceneEvent())
        fragment.activity?.finish()
    }
}

/**
 * OK of the "removed from some devices only" dialog: the partly removed scene is marked disabled and the lists reload.
 */
class DeleteSceneDialogListener(private val fragment: ZigbeeSceneAddFragment) : DialogClickListener() {
    override fun onOkClick() {
        super.onOkClick()
        fragment.scene?.scenesEnabled = false.toString()
        EventBus.getDefault().post(SceneEvent())
    }
}
