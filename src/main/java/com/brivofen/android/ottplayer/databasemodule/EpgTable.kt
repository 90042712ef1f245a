/*
 * Declares the epg table's schema for BaseTable. The init block maps each column name to its
 * SQLite type in columnsMap, tableName supplies the table name, and additionalCreateStatement adds
 * a uniqueness rule on channel, start and stop. The column-name constants spell the same names
 * DBManager writes as string literals, so renaming a column means changing both places.
 */
package com.brivofen.android.ottplayer.databasemodule

const val EPG_TABLE_NAME = "epg"
const val EPG_COLUMN_ID = "_id"
const val EPG_COLUMN_TITLE = "title"
const val EPG_COLUMN_SHORT_SUMMARY = "short_summary"
const val EPG_COLUMN_START = "start"
const val EPG_COLUMN_STOP = "stop"
const val EPG_COLUMN_CHANNEL_ID = "chan_id"
const val EPG_COLUMN_CHANNEL_NAME = "chan_name"
const val EPG_COLUMN_COVER = "cover"
const val EPG_COLUMN_THUMBNAIL = "thumbnail"
const val EPG_COLUMN_MAJOR_CATEGORY = "major_category"
const val EPG_COLUMN_SUB_CATEGORIES = "sub_categories"
const val EPG_COLUMN_OVERALL_RATING = "overall_rating"
const val EPG_COLUMN_AGE_RESTRICTION = "agerating"
const val EPG_COLUMN_EPISODE = "episode"
const val EPG_COLUMN_SUBTITLE = "subtitle"
const val EPG_COLUMN_SEASON = "season"
const val EPG_COLUMN_VALID = "valid"
const val EPG_COLUMN_YEAR = "year"
const val EPG_COLUMN_ORIGINAL_TITLE = "originalTitle"
const val EPG_COLUMN_COUNTRY = "country"
const val EPG_COLUMN_ACTORS = "actors"
const val EPG_COLUMN_DIRECTORS = "directors"

/**
 * The separator DBManager uses when joining list columns on insert and splitting them on read.
 */
const val SUB_CATEGORY_SPLIT_SIGN = ";"

class EpgTable : BaseTable() {

    init {
        // _id is the row key that getNowNextEpgSql selects in its per-channel subquery.
        columnsMap[EPG_COLUMN_ID] = "INTEGER PRIMARY KEY AUTOINCREMENT"
        columnsMap[EPG_COLUMN_STOP] = "INTEGER NOT NULL"
        columnsMap[EPG_COLUMN_MAJOR_CATEGORY] = "TEXT"
        columnsMap[EPG_COLUMN_SUB_CATEGORIES] = "TEXT"
        columnsMap[EPG_COLUMN_TITLE] = "TEXT"
        columnsMap[EPG_COLUMN_START] = "INTEGER NOT NULL"
        columnsMap[EPG_COLUMN_CHANNEL_NAME] = "TEXT"
        columnsMap[EPG_COLUMN_CHANNEL_ID] = "TEXT"
        columnsMap[EPG_COLUMN_SUBTITLE] = "TEXT"
        // valid is required because expiry deletes and most of DBManager's reads filter on it.
        columnsMap[EPG_COLUMN_VALID] = "INTEGER NOT NULL"

        columnsMap[EPG_COLUMN_YEAR] = "TEXT"
        columnsMap[EPG_COLUMN_ORIGINAL_TITLE] = "TEXT"
        columnsMap[EPG_COLUMN_SHORT_SUMMARY] = "TEXT"
        columnsMap[EPG_COLUMN_COUNTRY] = "TEXT"
        columnsMap[EPG_COLUMN_ACTORS] = "TEXT"
        columnsMap[EPG_COLUMN_EPISODE] = "TEXT"
        columnsMap[EPG_COLUMN_SEASON] = "TEXT"
        columnsMap[EPG_COLUMN_AGE_RESTRICTION] = "TEXT"
        columnsMap[EPG_COLUMN_OVERALL_RATING] = "REAL"
        columnsMap[EPG_COLUMN_COVER] = "TEXT"
        columnsMap[EPG_COLUMN_THUMBNAIL] = "TEXT"
        columnsMap[EPG_COLUMN_DIRECTORS] = "TEXT"
    }
    override val tableName: String
        get() = EPG_TABLE_NAME

    /**
     * With CONFLICT_REPLACE in insertBulkEpgs, this key makes a programme with the same channel,
     * start and stop overwrite its old row instead of adding a duplicate.
     */
    override val additionalCreateStatement: String
        get() = "UNIQUE ($EPG_COLUMN_CHANNEL_ID,$EPG_COLUMN_START,$EPG_COLUMN_STOP )"

}
