package com.lorralix.meribee.bean.mqttpub

/** The app's saved scene settings (gateway config "scenes"): one entry per scene. */
data class SceneConfig(val scenes: ArrayList<Scene> = arrayListOf()) {
    data class Scene(var sceneIdentifier: String? = null, var config: SceneAddModel.Config? = null)
}
