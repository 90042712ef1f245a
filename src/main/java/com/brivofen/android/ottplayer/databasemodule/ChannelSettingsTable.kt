/*
 * Declares the channel_settings table: a TEXT id primary key plus four required INTEGER settings
 * columns.
 */
package com.brivofen.android.ottplayer.databasemodule

class ChannelSettingsTable: BaseTable() {

    override val tableName: String = CHANNEL_SETTINGS_TABLE_NAME

    init {
        // The key column name is written here as a literal rather than a shared constant.
        columnsMap["id"] = "TEXT PRIMARY KEY"
        columnsMap[CHANNEL_SETTINGS_IS_VISIBLE] = "INTEGER NOT NULL"
        columnsMap[CHANNEL_SETTINGS_IS_LOCKED] = "INTEGER NOT NULL"
        columnsMap[CHANNEL_SETTINGS_HAS_TIMESHIFT] = "INTEGER NOT NULL"
        columnsMap[CHANNEL_SETTINGS_CHANNEL_NUMBER] = "INTEGER NOT NULL"
    }
}
