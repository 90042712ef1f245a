/*
 * Table and column names for the channels table. Changing one of these strings changes the schema,
 * and onUpgrade then copies no data for that column.
 */
package com.brivofen.android.ottplayer.databasemodule

const val CHANNELS_TABLE_NAME = "channels"

const val CHANNELS_COLUMN_ID = "id"

const val CHANNELS_COLUMN_NAME = "name"

const val CHANNELS_COLUMN_CATEGORY = "category"

/**
 * The stored column name is "tumblUrl", which does not match the constant's name.
 */
const val CHANNELS_COLUMN_TUMBLR_URL = "tumblUrl"

const val CHANNELS_COLUMN_POSITION = "position"

const val CHANNELS_COLUMN_AGE = "age"

const val CHANNELS_COLUMN_AUDIO = "audio"

const val CHANNELS_COLUMN_SUBTITLES = "subtitles"

const val CHANNELS_COLUMN_RESOLUTION = "resolution"

const val CHANNELS_COLUMN_LOGOS = "logos"

const val CHANNELS_COLUMN_BASE_URL = "baseUrl"

const val CHANNELS_COLUMN_ACCESS = "access"

const val CHANNELS_COLUMN_VISIBILITY = "visibility"

const val CHANNELS_COLUMN_LOCKED = "locked"
