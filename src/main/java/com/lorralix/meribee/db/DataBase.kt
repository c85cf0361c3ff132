package com.lorralix.meribee.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.lorralix.meribee.MyApplication
import com.lorralix.meribee.bean.TslBean

/**
 * The app's local database: table tsl(deviceId TEXT PRIMARY KEY, tsl TEXT), the TSL stored as
 * JSON. One instance per process, opened on MyApplication.application.
 */
class DataBase private constructor(context: Context) :
    SQLiteOpenHelper(context, "meribee.db", null, 1) {

    private val tslDao = TslDao(this)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE tsl (deviceId TEXT PRIMARY KEY NOT NULL, tsl TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun tslDao(): TslDao = tslDao

    companion object {
        @Volatile
        private var instance: DataBase? = null

        @JvmStatic
        fun getAppDatabase(): DataBase =
            instance ?: synchronized(this) {
                instance ?: DataBase(MyApplication.application).also { instance = it }
            }
    }
}

/** Writes of the tsl table; a row stored in an earlier run is replaced, never a conflict. */
class TslDao(private val helper: SQLiteOpenHelper) {

    fun insertTsl(bean: TslBean) {
        helper.writableDatabase.insertWithOnConflict(
            "tsl", null, values(bean), SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    fun updateTsl(bean: TslBean) {
        helper.writableDatabase.update("tsl", values(bean), "deviceId = ?", arrayOf(bean.deviceId))
    }

    private fun values(bean: TslBean) = ContentValues().apply {
        put("deviceId", bean.deviceId)
        put("tsl", Gson().toJson(bean.tsl))
    }
}
