package com.lorralix.meribee.rootview.deviceview

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lorralix.meribee.bean.mqttsub.Device

/**
 * Shared by DeviceActivity and every nav_device fragment, which take no arguments of their own.
 */
class DeviceViewModel : ViewModel() {
    val device = MutableLiveData<Device?>()
    val fromRoom = MutableLiveData<Boolean>()
    // The switch endpoint shown by switchFragment.
    val switchDevice = MutableLiveData<Device?>()
    // Set to true by DeviceActivity after a back press was handled.
    val onBackClick = MutableLiveData<Boolean>()
}
