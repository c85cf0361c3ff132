package com.lorralix.meribee.utils

import android.content.Context
import com.lorralix.meribee.R
import com.lorralix.meribee.bean.DeviceManager

object DeviceNameUtils {
    /** The device's display name from its config, or "unknown device" when there is none. */
    fun getDeviceName(deviceID: String?, context: Context): String =
        DeviceManager.getDevice(deviceID)?.config?.name ?: context.getString(R.string.unknown_device)
}
