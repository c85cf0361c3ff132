/*
 * Holds one action entry. type names what is targeted, outType says whether a property is set or a
 * service is called, and the other fields carry that target's identifiers, value, service
 * parameters, delay and operation.
 */
package com.lorralix.meribee.bean.mqttpub

import com.google.gson.JsonElement

data class Action(
    var type: String? = null,
    var deviceID: String? = null,
    var outType: String? = null,
    var propIdentifier: String? = null,
    var propValue: String? = null,
    var serviceIdentifier: String? = null,
    var serviceParams: JsonElement? = null,
    var sceneIdentifier: String? = null,
    var delay: Int = 0,
    var groupIdentifier: String? = null,
    var operate: String? = null
) {
    /**
     * Values expected in type and outType. The scene value is the plural "scenes".
     */
    companion object {
        const val type_device = "device"
        const val type_group = "group"
        const val type_scene = "scenes"

        const val outType_property = "property"
        const val outType_service = "service"

    }

    /**
     * Key names for the parameters carried in serviceParams.
     */
    object ServiceParams {
        const val Level = "Level"
        const val Percentage = "Percentage"
        const val Hue = "Hue"
        const val Saturation = "Saturation"
        const val ColorTemperature = "ColorTemperature"
        const val TransitionTime = "TransitionTime"

    }
}
