/*
 * Holds the payload of a "thing.scenes.download" message that adds a scene, taking a fresh message
 * id from MsgIdCreator per instance unless one is passed. Triggers, conditions and actions are
 * kept in mutable lists, and the optional Config can be passed between Android components as a
 * Parcelable.
 */
package com.lorralix.meribee.bean.mqttpub

import android.os.Parcel
import android.os.Parcelable
import com.lorralix.meribee.utils.MsgIdCreator

data class SceneAddModel(
    val id: String = MsgIdCreator.getMsgId(),
    var deviceID: String,
    val version: String = "1.0",
    var delay: String = "0",
    val method: String = "thing.scenes.download",
    val sceneIdentifier: String,
    var scenesName: String = "",
    var subDevices: ArrayList<String> = arrayListOf(),
    val triggers: ArrayList<Trigger> = arrayListOf(),
    val conditions: ArrayList<Condition> = arrayListOf(),
    val actions: ArrayList<Action> = arrayListOf(),
    var repeatCount: Int = 1,
    var transitionTime: String = "0",
    var config: Config? = null
) {
    object CompareMode {
        const val Mode_less_then = "<"
        const val Mode_less_then_equal = "<="
        const val Mode_equal = "=="
        const val Mode_more_then = ">"
        const val Mode_more_then_equal = ">="

        /**
         * Keeps the five operator strings in the order declared above, from "<" to ">=".
         */
        val compareModes = arrayListOf(
                Mode_less_then,
                Mode_less_then_equal,
                Mode_equal,
                Mode_more_then,
                Mode_more_then_equal
        )
    }

    object ConfigType {
        const val type_auto = "AUTO"
        const val type_repeater = "REPEATER"
        const val type_scene = "SCENE"
    }

    data class Config(var isFavorite: Boolean? = false,
                      var img: String? ,
                      var type: String? = ConfigType.type_repeater,
                      var create: String?=""): Parcelable {

        /**
         * Reads the fields in the order writeToParcel writes them: a byte for isFavorite, then
         * img, type and create. A null isFavorite is written as 0, so it comes back as false.
         */
        constructor(parcel: Parcel) : this(
                parcel.readByte() != 0.toByte(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString())

        override fun writeToParcel(parcel: Parcel?, flags: Int) {
            parcel?.writeByte(if (isFavorite == true) 1 else 0)
            // A null img is written as an empty string and so is read back as "" rather than null,
            // while type and create keep their nulls.
            parcel?.writeString(img?:"")
            parcel?.writeString(type)
            parcel?.writeString(create)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Config> {
            override fun createFromParcel(parcel: Parcel): Config {
                return Config(parcel)
            }

            override fun newArray(size: Int): Array<Config?> {
                return arrayOfNulls(size)
            }
        }
    }

    companion object {
        val Zigbee_Scene_Default = "device_Scene"
    }
}
