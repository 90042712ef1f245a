/*
 * Table and column names for channel_settings, read by ChannelSettingsTable.
 */
package com.brivofen.android.ottplayer.databasemodule

const val CHANNEL_SETTINGS_TABLE_NAME = "channel_settings"

const val CHANNEL_SETTINGS_IS_VISIBLE = "isVisible"

const val CHANNEL_SETTINGS_IS_LOCKED = "isLocked"

const val CHANNEL_SETTINGS_HAS_TIMESHIFT = "hasTimeshift"

const val CHANNEL_SETTINGS_CHANNEL_NUMBER = "channelNumber"
