/*
 * Creates the SQLite file that Dao keeps download ranges in, with one table, record_task, whose
 * columns match the fields of DownloadFile. Any change of version drops and recreates the table.
 * Every stored range is then lost, so the next download of each URL starts from byte 0.
 */
package com.eltavan.update.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The download records of Dao: one row per download range of a package URL in record_task.
 */
class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "download.db";
    private static final int DB_VERSION = 1;

    DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table record_task(_id integer PRIMARY KEY AUTOINCREMENT, thread_id integer, "
                + "start_pos integer, end_pos integer, compelete_size integer, url char, is_start integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists record_task");
        onCreate(db);
    }
}
