/*
 * Holds one trigger condition as a mutable data class: a required type string, optional fields
 * that all default to null, and nested string constants for the type, method and onoff values.
 */
package com.lorralix.meribee.bean.mqttpub

/**
 * Only type lacks a default, so a Trigger can be built from its type alone; as a data class,
 * equality and copy cover every constructor field, including eventParams.
 */
data class Trigger(
//    device,time,sunrise,sunset,weather,air,manual
var type :String,
    var deviceID:String? = null,
//    device method===event,property,onoff
var method :String? = null,
    var propIdentifier :String? = null,
    var compareMode :String? = null,
    var propValue :String? = null,// property
    var event :String? = null,//event
    var eventParams :EventParams? = null,//event
    // onoff==="onoff","online","offline"
    var onoff:String? = null,
    var time :String? = null,
    var sunriseOffset:String? = null,
    var sunsetOffset:String? = null,
    var weatherConditions:String? = null,
    var weatherHumidity:String? = null,
    var weatherTemp:String? = null,
    var weatherVis:String? = null,
    var weatherWindScale:String? = null,
    var weatherWindSpeed:String? = null,
    var airAQI:String? = null,
    var airCO:String? = null,
    var airNO2:String? = null,
    var airO3:String? = null,
    var airPM10:String? = null,
    var airPM2P5:String? = null,
    var airPrimary:String? = null,
    var airSO2:String? = null,
    var randomTime :Int? = null
    ) {
    /**
     * Compile-time const strings, so they can serve as when branches against type.
     */
    object Type{
        const val type_device = "device"
        const val type_time = "time"
        const val type_sunrise = "sunrise"
        const val type_sunset = "sunset"
        const val type_weather = "weather"
        const val type_air = "air"
        const val type_manual = "manual"
    }
    /**
     * Plain vals rather than const, read through the object at runtime.
     */
    object Method{
        val event = "event"
        val property = "property"
        val onoff = "onoff"
    }
    object OnOff{
        val onoff = "onoff"
        val online = "online"
        val offline = "offline"
    }
    /**
     * Carries only an optional integer id for event triggers.
     */
    data class EventParams(
        var id :Int? = null,
    ){
    }
}
