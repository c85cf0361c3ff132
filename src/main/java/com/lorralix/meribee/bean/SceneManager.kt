package com.lorralix.meribee.bean

import com.lorralix.meribee.bean.mqttsub.Scene

/** The gateway's scenes keyed by sceneIdentifier, in arrival order; add replaces by id. */
object SceneManager {
    private val scenes = LinkedHashMap<String, Scene>()

    @Synchronized
    fun add(scene: Scene?) {
        scene ?: return
        scenes[scene.sceneIdentifier] = scene
    }

    @Synchronized
    fun getScene(id: String): Scene? = scenes[id]

    @Synchronized
    fun removeScene(id: String) {
        scenes.remove(id)
    }

    @Synchronized
    fun getAllScenes(): List<Scene> = ArrayList(scenes.values)
}
