/*
 * Table and column names for the config table, read by ConfigTable.
 */
package com.brivofen.android.ottplayer.databasemodule

const val CONFIG_TABLE_NAME = "config"

const val CONFIG_BASE_URL = "base_url"

const val CONFIG_HOCKEY_APP_ID = "hockey_app_id"

const val CONFIG_LOGIN_DOMAIN = "loginDomain"

const val CONFIG_BASE_URL_LAST_TIMSTAMP = "base_url_last_timestamp"

/**
 * The key column uses the "_id" name, unlike the "id" used by the other tables.
 */
const val CONFIG_COLUMN_ID = "_id"
