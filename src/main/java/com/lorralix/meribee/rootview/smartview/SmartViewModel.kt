package com.lorralix.meribee.rootview.smartview

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.lorralix.meribee.bean.mqttpub.SceneAddModel
import com.lorralix.meribee.bean.mqttsub.Scene

/**
 * State shared by the screens of SmartActivity. isAdd and type come from the activity's extras; scene is the scene
 * being edited (unset when adding); sceneAddModel is the model the Zigbee device screens edit in place.
 */
class SmartViewModel(val isAdd: Boolean, val type: Int) : ViewModel() {

    val scene = MutableLiveData<Scene>()
    var sceneAddModel: SceneAddModel? = null

    class ModelFactory(private val activity: AppCompatActivity) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val intent = activity.intent
            val model = SmartViewModel(intent.getBooleanExtra("isAdd", false), intent.getIntExtra("type", 0))
            intent.getStringExtra("scene")?.let {
                model.scene.value = Gson().fromJson(it, Scene::class.java)
            }
            return model as T
        }
    }
}
