/*
 * Writes debug and error messages to logcat under one shared tag.
 */
package com.lorralix.commonpart.utils

import android.util.Log

object LogUtils {

    private const val TAG = "Meribee"

    fun print(msg: String) {
        Log.d(TAG, msg)
    }

    fun logE(msg: String) {
        Log.e(TAG, msg)
    }
}
