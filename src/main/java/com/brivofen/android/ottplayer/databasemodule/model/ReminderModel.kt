/*
 * Holds one reminder: its id, channel, title and three time values.
 */
package com.brivofen.android.ottplayer.databasemodule.model

class ReminderModel(
        val id: Int,
        val channelId: String,
        val startTime: Long,
        val epgStartTime: Long,
        val endTime: Long,
        val title: String
)
