/*
 * Declares the channels table schema, keyed by a TEXT id, with the column names taken from
 * ChannelsTableKt.
 */
package com.brivofen.android.ottplayer.databasemodule

class ChannelsTable: BaseTable() {

    override val tableName: String = CHANNELS_TABLE_NAME

    init {
        columnsMap[CHANNELS_COLUMN_ID] = "TEXT PRIMARY KEY"
        columnsMap[CHANNELS_COLUMN_NAME] = "TEXT"
        columnsMap[CHANNELS_COLUMN_CATEGORY] = "INTEGER"
        columnsMap[CHANNELS_COLUMN_TUMBLR_URL] = "TEXT"
        // Apart from the key, position is the only NOT NULL column, so every inserted row must
        // supply it.
        columnsMap[CHANNELS_COLUMN_POSITION] = "INTEGER NOT NULL"
        columnsMap[CHANNELS_COLUMN_AGE] = "INTEGER"
        columnsMap[CHANNELS_COLUMN_AUDIO] = "TEXT"
        columnsMap[CHANNELS_COLUMN_SUBTITLES] = "TEXT"
        columnsMap[CHANNELS_COLUMN_RESOLUTION] = "TEXT"
        columnsMap[CHANNELS_COLUMN_LOGOS] = "TEXT"
        columnsMap[CHANNELS_COLUMN_BASE_URL] = "TEXT"
        columnsMap[CHANNELS_COLUMN_ACCESS] = "INTEGER"
        columnsMap[CHANNELS_COLUMN_VISIBILITY] = "INTEGER"
        columnsMap[CHANNELS_COLUMN_LOCKED] = "INTEGER"
    }
}
