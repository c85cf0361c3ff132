package com.lorralix.meribee.bean.mqttsub

import android.os.Parcel
import android.os.Parcelable

/**
 * A Zigbee device as the gateway reports it. deviceType is the Zigbee HA device id ("0100", ...),
 * "null" for the placeholder of a room member that is no longer known. online is "1"/"0"; reason
 * "1" means newly joined. gwId is set locally to the id of the gateway that reported the device.
 */
data class Device(
    val deviceID: String = "",
    val deviceType: String = "",
    val productId: String? = null,
    val profile: String? = null,
    var online: String? = null,
    val reason: String? = null,
    var gwId: String = "",
    var config: Config? = null
) : Parcelable {

    private constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString() ?: "",
        if (parcel.readByte() != 0.toByte()) Config.createFromParcel(parcel) else null
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(deviceID)
        parcel.writeString(deviceType)
        parcel.writeString(productId)
        parcel.writeString(profile)
        parcel.writeString(online)
        parcel.writeString(reason)
        parcel.writeString(gwId)
        val c = config
        parcel.writeByte(if (c != null) 1 else 0)
        c?.writeToParcel(parcel, flags)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Device> {
        override fun createFromParcel(parcel: Parcel): Device = Device(parcel)
        override fun newArray(size: Int): Array<Device?> = arrayOfNulls(size)
    }

    /** The app's settings for the device: display name and, for switches, the key layout. */
    data class Config(
        var name: String? = null,
        var deviceType: String? = null
    ) : Parcelable {

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(name)
            parcel.writeString(deviceType)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<Config> {
            /** config.deviceType of a switch with a single key. */
            const val SWITCH_KEY_1 = "SWITCH_KEY_1"

            override fun createFromParcel(parcel: Parcel): Config =
                Config(parcel.readString(), parcel.readString())

            override fun newArray(size: Int): Array<Config?> = arrayOfNulls(size)
        }
    }
}
