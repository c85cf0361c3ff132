package com.lorralix.meribee.bean.mqttsub

import com.lorralix.meribee.bean.mqttpub.SceneAddModel

/** Reply to a scene detail get: the scene as it was saved. */
data class SceneDetailResponse(val id: String?, val code: Int, val data: Data) {
    data class Data(val sceneJson: SceneAddModel)
}
