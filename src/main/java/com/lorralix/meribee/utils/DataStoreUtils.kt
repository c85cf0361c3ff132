package com.lorralix.meribee.utils

import android.content.Context
import android.content.SharedPreferences
import com.lorralix.meribee.MyApplication

/**
 * App key-value store (session tokens, MQTT credentials, gateway credentials, last gateway).
 * A missing key reads as the default, "" unless given. Writes are committed before returning.
 */
object DataStoreUtils {

    private const val FILE = "meribee_store"

    private val prefs: SharedPreferences
        get() = MyApplication.application.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun getString(key: String, default: String = ""): String =
        prefs.getString(key, default) ?: default

    /** Persisted when it returns (callers wrap it in runBlocking). */
    suspend fun putString(key: String, value: String) {
        putStringBlock(key, value)
    }

    /** Blocking write for code outside coroutines. */
    fun putStringBlock(key: String, value: String) {
        prefs.edit().putString(key, value).commit()
    }
}
