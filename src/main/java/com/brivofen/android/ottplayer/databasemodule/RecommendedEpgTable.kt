/*
 * Defines the recommended_epg schema: a subset of the epg columns under the same names, with no
 * uniqueness rule beyond the autoincrement _id, so duplicate programmes can coexist.
 * DBManager.replaceRecommendedEpgs drops this table and recreates it from a fresh instance's
 * getCreateSQLStatement before inserting.
 */
package com.brivofen.android.ottplayer.databasemodule

const val RECOMMENDED_EPG_TABLE_NAME = "recommended_epg"
const val RECOMMENDED_EPG_COLUMN_ID = "_id"
const val RECOMMENDED_EPG_COLUMN_TITLE = "title"
const val RECOMMENDED_EPG_COLUMN_START = "start"
const val RECOMMENDED_EPG_COLUMN_STOP = "stop"
const val RECOMMENDED_EPG_COLUMN_CHANNEL_ID = "chan_id"
const val RECOMMENDED_EPG_COLUMN_MAJOR_CATEGORY = "major_category"
const val RECOMMENDED_EPG_COLUMN_CHANNEL_NAME = "chan_name"
const val RECOMMENDED_EPG_COLUMN_SUBTITLE = "subtitle"
const val RECOMMENDED_EPG_COLUMN_VALID = "valid"

class RecommendedEpgTable : BaseTable() {

    init {
        columnsMap[RECOMMENDED_EPG_COLUMN_ID] = "INTEGER PRIMARY KEY AUTOINCREMENT"
        columnsMap[RECOMMENDED_EPG_COLUMN_STOP] = "INTEGER NOT NULL"
        columnsMap[RECOMMENDED_EPG_COLUMN_MAJOR_CATEGORY] = "TEXT"
        columnsMap[RECOMMENDED_EPG_COLUMN_TITLE] = "TEXT"
        columnsMap[RECOMMENDED_EPG_COLUMN_START] = "INTEGER NOT NULL"
        columnsMap[RECOMMENDED_EPG_COLUMN_CHANNEL_NAME] = "TEXT"
        columnsMap[RECOMMENDED_EPG_COLUMN_CHANNEL_ID] = "TEXT"
        columnsMap[RECOMMENDED_EPG_COLUMN_SUBTITLE] = "TEXT"
        // valid is NOT NULL, so every inserted recommended programme must carry it.
        columnsMap[RECOMMENDED_EPG_COLUMN_VALID] = "INTEGER NOT NULL"
    }
    override val tableName: String
        get() = RECOMMENDED_EPG_TABLE_NAME

}
