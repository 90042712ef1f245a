/*
 * Declares the config table: an INTEGER _id primary key and four nullable columns.
 */
package com.brivofen.android.ottplayer.databasemodule

class ConfigTable: BaseTable() {

    override val tableName: String = CONFIG_TABLE_NAME

    init {
        columnsMap[CONFIG_COLUMN_ID] = "INTEGER PRIMARY KEY"
        columnsMap[CONFIG_BASE_URL] = "TEXT"
        columnsMap[CONFIG_BASE_URL_LAST_TIMSTAMP] = "INTEGER"
        columnsMap[CONFIG_HOCKEY_APP_ID] = "TEXT"
        columnsMap[CONFIG_LOGIN_DOMAIN] = "TEXT"
    }
}
