/*
 * Opens the app's SQLite database and builds its schema from a fixed list of table objects.
 * onCreate and onUpgrade pass the open database to each table in list order. The upgrade path then
 * also drops the epgToCategory table. The companion passes the constructor to SingletonHolder, and
 * DBManager obtains the helper through its getInstance.
 */
package com.brivofen.android.ottplayer.databasemodule

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.brivofen.android.ottplayer.databasemodule.singleton.SingletonHolder

private const val DB_NAME = "tvApp.db"
/**
 * Raising this number makes SQLiteOpenHelper call onUpgrade, with the stored and new versions, on
 * the next open.
 */
private const val DB_VERSION = 43

class DBHelper(val context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    private val tables = ArrayList<BaseTable>()

    companion object : SingletonHolder<DBHelper, Context>(::DBHelper)

    init {
        tables.add(EpgTable())
        tables.add(ChannelsTable())
        tables.add(RecommendedEpgTable())
        tables.add(ChannelSettingsTable())
        tables.add(ConfigTable())
        tables.add(ReminderScheduleTable())
    }

    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        for (tableItem in tables) {
            tableItem.onCreate(sqLiteDatabase)
        }
    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Databases coming from version 32 or earlier also get the long under last_epg_update_key
        // in AppPrefs set to 0; apply writes it asynchronously.
        if (oldVersion <= 32) {
            val sharedPreferences = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
            sharedPreferences.edit().putLong("last_epg_update_key", 0).apply()
        }

        for (tableItem in tables) {
            tableItem.onUpgrade(sqLiteDatabase, oldVersion, newVersion)
        }
        // Drop the obsolete table
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS epgToCategory")
    }

    // Downgrades are ignored instead of failing
    override fun onDowngrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {}

}
