/*
 * Holds one channel's visibility, lock, timeshift flags and number, all non-null.
 */
package com.brivofen.android.ottplayer.databasemodule.model

class ChannelSettingsDbModel(
    val channelId: String,
    val isVisible: Boolean,
    val isLocked: Boolean,
    val hasTimeshift: Boolean,
    val channelNumber: Int
)
